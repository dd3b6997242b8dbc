/*
 * Covers two views of the renter home. The first seeds two cached doors for the logged-in phone
 * and builds Home_Renter by hand on a plain activity. It then checks the door pager, the
 * remaining-count label, the tap that explains the daily limit, and the refusal to open a door
 * with no opens left. The second logs a renter in and checks the weather and star-sign panels
 * filled for the located city and her sign. It then changes the city through the full-screen menu
 * and the sign through the grid, and checks that both panels follow the choices.
 */
package com.renteria.view.navigation_v3;

import static com.renteria.AppDriver.activity;
import static com.renteria.AppDriver.findChild;
import static com.renteria.AppDriver.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renteria.AppDriver;
import com.renteria.MainActivity;
import com.renteria.R;
import com.renteria.customview.DoorView;
import com.renteria.unit.DoorItem;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.ShareDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.build.DoorLayout;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.user.ConstellationDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Home_RenterTest {

    @After
    public void logout() {
        AppDriver.logout();
    }

    /**
     * Builds a cached door whose opens total 10, with rest of them left. Its server id ends in the
     * door id, so for id 1 the last group is 000000000001, 12 digits, and an id above 9 would make
     * that group longer.
     */
    private static DoorItem door(int id, String name, int rest) {
        DoorItem door = new DoorItem();
        door.setServerId("8d2f4c1e-0000-4000-8000-00000000000" + id);
        door.setId(id);
        door.setName(name);
        door.setFullName("一号楼");
        door.setState(0x04);
        door.setOpenCountTotal(10);
        door.setOpenCountRest(rest);
        return door;
    }

    @Test
    public void showsTheRentersDoorsAndTheirDailyOpenCount() {
        BaseActivity activity = activity();
        // The doors are saved under the current login phone before the view is created and shown,
        // so they are already there when the view looks for them.
        ShareDataHelper.saveBufferDoorItem(activity, LoginHelper.getPhoneNo(),
                Arrays.asList(door(1, "东门", 7), door(2, "西门", 0)));

        Home_Renter home = new Home_Renter(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(home);
        home.show();
        // Idling the main looper runs the work posted during show before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        DoorLayout doors = home.findViewById(R.id.vpgOpenDoor);
        ViewPager pager = findChild(doors, ViewPager.class);
        assertEquals(View.VISIBLE, doors.getVisibility());
        // With doors in the cache, the no-data layout is hidden and the door layout is shown.
        assertEquals(View.GONE, home.findViewById(R.id.layoutNoData).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());

        // Each door was added at index 0, so the last door of the list is the first page.
        assertEquals(0, pager.getCurrentItem());
        // Each door's name text sits two levels below its DoorView, hence getParent().getParent().
        DoorView first = (DoorView) findText(pager, "西门").getParent().getParent();
        // The label reads remaining over total, so the door with no opens left shows 0 of 10.
        assertEquals("0/10", ((TextView) first.findViewById(R.id.txvRemainCount)).getText().toString());

        // A tap on the count explains the daily limit with the door's own numbers.
        DoorView second = (DoorView) findText(pager, "东门").getParent().getParent();
        second.findViewById(R.id.layoutRemainCount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message is built from that door's own numbers, a total of 10 and a rest of 7.
        assertNotNull(findText(activity.getWindow().getDecorView(), "每个门每天只能使用手机开门10次，当前门还剩余7次！"));

        // A door with no opens left is not opened.
        first.findViewById(R.id.btnDoor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // isBusying stays false because the zero remaining count stops the open before it starts.
        assertEquals(false, first.isBusying());
        assertNotNull(findText(activity.getWindow().getDecorView(), "您的手机开门次数已用完，请明天再试！"));
    }

    @Test
    public void showsTheLocatedCitysWeatherAndHerSignAndFollowsHerChoices() throws Exception {
        MainActivity activity = AppDriver.login("13800000005", "123456");
        TextView city = activity.findViewById(R.id.txvCity);
        TextView sign = activity.findViewById(R.id.txvSignName);
        // Weather and sign arrive asynchronously, so the test waits for both labels together
        // before reading any value.
        AppDriver.waitFor(() -> "深圳".equals(city.getText().toString()) && "双子座运势：".equals(sign.getText().toString()));
        assertEquals("15/22℃", ((TextView) activity.findViewById(R.id.txvTodayTemp)).getText().toString());
        assertEquals("小雨", ((TextView) activity.findViewById(R.id.txvTodayWeather)).getText().toString());
        assertEquals("14/20℃", ((TextView) activity.findViewById(R.id.txvTomorrowTemp)).getText().toString());
        assertEquals("多云", ((TextView) activity.findViewById(R.id.txvTomorrowWeather)).getText().toString());
        assertEquals("降雨概率：30%", ((TextView) activity.findViewById(R.id.txvTodayUmbrella)).getText().toString());
        assertEquals("薄外套", ((TextView) activity.findViewById(R.id.txvTodayClothes)).getText().toString());
        assertEquals("思路灵活，沟通顺畅。", ((TextView) activity.findViewById(R.id.txvSignLuck)).getText().toString());
        // The rating is a float cast to int, so a rating of 4.0 compares equal to 4.
        assertEquals(4, (int) ((RatingBar) activity.findViewById(R.id.rtbLuck)).getRating());

        AppDriver.tap(activity.findViewById(R.id.layoutCity));
        MenuFullScreenDialog cities = AppDriver.top(activity, MenuFullScreenDialog.class);
        // Picking a city reloads the weather; the wait below holds until the city label changes,
        // and only then are the new values checked.
        AppDriver.tapRow((ListView) cities.findViewById(R.id.lsvResult), "北京");
        AppDriver.waitFor(() -> "北京".equals(city.getText().toString()));
        assertEquals("-6/3℃", ((TextView) activity.findViewById(R.id.txvTodayTemp)).getText().toString());
        assertEquals("小雪", ((TextView) activity.findViewById(R.id.txvTomorrowWeather)).getText().toString());

        AppDriver.tap(activity.findViewById(R.id.layoutConstellation));
        ConstellationDialog signs = AppDriver.top(activity, ConstellationDialog.class);
        assertEquals("双子座", ((TextView) signs.findViewById(R.id.txvName)).getText().toString());
        assertEquals("黄色", ((TextView) signs.findViewById(R.id.txvColor)).getText().toString());
        GridView grid = signs.findViewById(R.id.gdvItems);
        // The click passes the grid child at position 4 and uses that position as the id as well;
        // the sign label then switches to the chosen sign.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        AppDriver.waitFor(() -> "狮子座运势：".equals(sign.getText().toString()));
        assertEquals("贵人相助，表现亮眼。", ((TextView) activity.findViewById(R.id.txvSignLuck)).getText().toString());
        assertEquals(5, (int) ((RatingBar) activity.findViewById(R.id.rtbLuck)).getRating());
    }
}
