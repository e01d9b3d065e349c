/*
 * Robolectric tests that log in through AppDriver and walk MainActivity's workbench tabs: home,
 * products, orders, commission and account. They check the texts shown, the clipboard and the
 * settings kept across activities. Each test starts from its own login and tears its activity down
 * afterwards. List rows are opened through clickRow, and dialogs are reached as the last window in
 * AppDriver.windows.
 */
package cn.belrono.tiandi.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 8 to 17 and 22: the workbench of the standard seed agent, through MainActivity and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchJobsTest {
    private AppDriver app;

    @Before public void login() { app = AppDriver.workbench("13800000001", "Agent2026"); }

    @After public void close() { if (app != null) app.controller.pause().stop().destroy(); }

    /**
     * Searches depth-first with children in order and returns the view itself when it already has
     * the type. It gives null when nothing below matches, so the first ListView or Spinner found
     * is the one on top of the tree.
     */
    private <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private void clickRow(int row) {
        ListView list = first(app.activity.getWindow().getDecorView(), ListView.class);
        // Builds the row's view from the adapter and passes the row as both position and id. The
        // idle call lets the resulting work run before the test looks for text.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        app.idle();
    }

    private String clipboard() {
        // Reads the text of the first item of the primary clip, so it fails if nothing was copied.
        return ((ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test public void homeShowsTheDashboardAndRefreshes() {
        app.await("本人订单：1100  ·  待办理：300");
        app.click("刷新首页");
        app.await("可用余额  ¥250.00");
        assertTrue(app.shows("提现冻结  ¥600.00  ·  待追回  ¥419.00"));
    }

    @Test public void productsSearchPageAndShowTheDetailWithTiers() {
        app.click("商品");
        app.await("共 1040 款 · 当前批次 1");
        app.click("下一批");
        app.await("当前批次 2");
        app.click("上一批");
        app.await("当前批次 1");
        app.type("商品名称 / 编码", "YD29-012");
        app.click("查找商品");
        app.await("共 1 款");
        clickRow(0);
        app.await("商品编码：YD29-012");
        assertTrue(app.shows("激活首充："));
    }

    @Test public void promotionLinkGoesToTheClipboard() {
        app.click("商品");
        app.await("当前批次 1");
        clickRow(0);
        app.click("复制推广链接");
        app.await("推广链接已复制");
        assertTrue(clipboard().startsWith("https://tx.shop.example/app/"));
    }

    /**
     * Expects the current product list to hold exactly one product. It opens that product and its
     * shop-price dialog, then returns the first Spinner in the newest window.
     */
    private Spinner openShopPrice() {
        app.await("共 1 款");
        clickRow(0);
        app.click("设置本店售价");
        app.await("上级供货价：¥29.00");
        return first(app.windows().get(app.windows().size() - 1), Spinner.class);
    }

    private void saveShopPrice(Spinner mode, int position, String amount) {
        mode.setSelection(position);
        app.idle();
        // A null amount leaves the amount field untouched, which the test uses for the mode saved
        // without an amount.
        if (amount != null) app.type("零售价或加价额（元）", amount);
        app.click("保存");
    }

    @Test public void shopPriceSavesEachModeAndRefusesThreeDecimals() {
        app.click("商品");
        app.type("商品名称 / 编码", "YD29-001");
        app.click("查找商品");
        Spinner mode = openShopPrice();
        // Three decimals, then a price below the supply price of ¥29.00, must be refused before
        // 35.50 is saved in mode 0.
        saveShopPrice(mode, 0, "1.234");
        app.await("金额最多两位小数，不能为负数");
        saveShopPrice(mode, 0, "10");
        app.await("本店售价不能低于上级供货价");
        saveShopPrice(mode, 0, "35.50");
        app.await("本店售价已保存");
        // Reopening the dialog must show the saved mode and amount. The markup of 5 in mode 1
        // comes back formatted as 5.00.
        mode = openShopPrice();
        assertEquals(0, mode.getSelectedItemPosition());
        assertTrue(app.shows("35.50"));
        saveShopPrice(mode, 1, "5");
        app.await("本店售价已保存");
        mode = openShopPrice();
        assertEquals(1, mode.getSelectedItemPosition());
        assertTrue(app.shows("5.00"));
        saveShopPrice(mode, 2, null);
        app.await("本店售价已保存");
        assertEquals(2, openShopPrice().getSelectedItemPosition());
    }

    @Test public void ordersFilterSearchPageAndShowAllFields() {
        app.click("订单");
        app.await("共 1100 单 · 当前批次 1");
        app.click("下一批");
        app.await("当前批次 2");
        // The status filter at spinner position 7 is expected to cut 1100 orders to 300. Position
        // 0 then clears it before the text search.
        first(app.activity.getWindow().getDecorView(), Spinner.class).setSelection(7);
        app.click("查询订单");
        app.await("共 300 单 · 当前批次 1");
        first(app.activity.getWindow().getDecorView(), Spinner.class).setSelection(0);
        app.type("订单号 / 商品 / 收件人 / 手机", "TD260102100950");
        app.click("查询订单");
        app.await("共 1 单");
        clickRow(0);
        app.await("历史记录编号：TD260102100950");
        assertFalse(app.shows("收件人：未提供"));
        assertFalse(app.shows("物流公司：未提供"));
        app.click("复制收件信息");
        // The copied recipient block starts with its label, and its first line must also be
        // visible on screen.
        assertTrue(clipboard().startsWith("收件人：") && app.shows(clipboard().split("\n")[0]));
        app.click("复制全部资料");
        assertTrue(clipboard().contains("身份证号："));
    }

    @Test public void commissionLedgerAndAllocationsPageWithRowDetails() {
        app.click("佣金");
        app.await("共 10 条本人入账记录");
        clickRow(0);
        app.await("抵扣待追回：");
        app.click("关闭");
        app.click("订单分账明细");
        app.await("本人分账明细合计  ¥5446.00");
        // Only paging is checked here, by waiting for the 上一批 button to appear before a row is
        // opened.
        app.click("下一批");
        app.await("上一批");
        clickRow(0);
        app.await("结算批次：");
    }

    @Test public void saleMarginsListAndShowARowsReason() {
        app.click("佣金");
        app.click("我的销售差价收益");
        app.await("收益：¥");
        clickRow(0);
        ListView list = first(app.activity.getWindow().getDecorView(), ListView.class);
        // The adapter's items are JSONObjects, and the row's reason field must be on screen after
        // the click.
        assertNotNull(app.find(((org.json.JSONObject) list.getAdapter().getItem(0)).optString("reason")));
    }

    @Test public void accountShowsBalancesHoldAndLedgerDetail() {
        app.click("账户");
        app.await("可用余额：¥250.00");
        assertTrue(app.shows("收款银行卡正在复核"));
        clickRow(0);
        app.await("可用余额变动：");
    }

    @Test public void eyeCareThemeRecoloursAndIsKeptForTheNextStart() {
        app.click("账户");
        app.click("切换护眼主题");
        app.await("切换普通主题");
        // The background checked belongs to the view two parents above the title text.
        View root = (View) app.find("通信●天帝 · 代理工作台").getParent().getParent();
        assertEquals(Color.rgb(231, 239, 218), ((ColorDrawable) root.getBackground()).getColor());
        // A fresh MainActivity must start with the same eye-care colour, so the choice outlives
        // the activity that made it.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        View nextRoot = ((ViewGroup) next.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.rgb(231, 239, 218), ((ColorDrawable) nextRoot.getBackground()).getColor());
        next.pause().stop().destroy();
    }

    @Test public void backOnAnotherTabReturnsHome() {
        app.click("订单");
        app.await("本人订单");
        app.activity.onBackPressed();
        app.await("我的业务");
    }
}
