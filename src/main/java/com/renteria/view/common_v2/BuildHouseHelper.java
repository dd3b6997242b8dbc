/*
 * Fetches building, floor and house lists through ConnectHelper messages and lets the user pick
 * one of each in full-screen menus, keeping the current pick in instance fields. The list-fetching
 * static methods handle replies that may arrive in several parts. They add to a temporary list
 * until MessageBag.isEnd() and then hand that list to a callback that must copy it, because it is
 * cleared right afterwards. One static list caches the managed buildings for every instance. An
 * instance is used in order: reloadBuild fills the building adapter, a menu pick or a BuildLoad
 * sets server and building, loadBuildFloor needs those to fill floors, and loadHouseByFloor needs
 * a floor to fill houses. Each load shows a progress dialog that the helper closes itself when no
 * callback is given, and otherwise leaves to the callback's onLoaded.
 */
package com.renteria.view.common_v2;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.expand.util.IntentData;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountKey;
import com.renteria.communication.message.AreaInfo;
import com.renteria.communication.message.AreaInfoResponseItem;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x00000012;
import com.renteria.communication.phone.MAMsg0x00000023;
import com.renteria.communication.phone.MAMsg0x0000004D;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.unit.NumberFormat;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.common.MenuFullScreenDialog;
import com.renteria.view.common.ValueText;
import com.renteria.view.common.ValueTextAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BuildHouseHelper
{
  /**
   * Empties the static building cache, so the next getManageBuilds(false, ...) or
   * reloadBuild(false, ...) fetches from the server again.
   */
  public static void clearAllBuild() { mBuildInfos.clear(); }

  /**
   * Collects the distinct servers that host the phone number's buildings; with a null callback no
   * message is sent. Each ServerInfo keeps the name of the first building seen on that server,
   * e.g. buildings X and Y both on server A yield one ServerInfo(A, X).
   */
  public static void getUsableServers(String phoneNo, IGetServers callback)
  {
    if (callback != null)
      ConnectHelper.sendMessage(new MAMsg0x00000012(phoneNo)
      {
        // Accumulates across reply parts; it is handed to the callback and then cleared, so the
        // callback must copy anything it keeps.
        private List<ServerInfo> tServerIds = new ArrayList<>();

        public boolean onCallbackByMsg(MessageBag backBag)
        {
          String error = null;
          // On error the servers gathered from earlier parts are still delivered, together with
          // the error text.
          if (backBag.isError())
          {
            error = backBag.getResultDescribe();
            callback.onCallback(tServerIds, error);
            tServerIds.clear();
            tServerIds = null;
          }
          else
          {
            List<AreaInfoResponseItem> items = (List<AreaInfoResponseItem>) backBag.getValue(1);
            if (items != null)
            for (AreaInfoResponseItem item : items)
              for (AreaInfo build : item.getAreaInfoList())
              {
                String serverId = build.getServerId();
                boolean isContains = false;
                // A linear scan is used because ServerInfo.equals(String) overloads rather than
                // overrides Object.equals, so List.contains would not match by id.
                for (ServerInfo serverInfo :tServerIds)
                {
                  if (serverInfo.equals(serverId))
                  {
                    isContains = true;
                    break;
                  }
                }
                if (!isContains)
                  tServerIds.add(new ServerInfo(serverId, build.getName()));
              }
            // Only the final part triggers the callback; earlier parts just add to the list.
            if (backBag.isEnd())
            {
              callback.onCallback(tServerIds, error);
              tServerIds.clear();
              tServerIds = null;
            }
          }
          return true;
        }
      });
  }

  /**
   * Serves managed buildings from the static cache unless a reload is forced or the cache is
   * empty. The callback receives the cache list itself, not a copy.
   */
  public static void getManageBuilds(boolean isReload, IGetBuildInfos callback)
  {
    if (isReload || (mBuildInfos.size() <= 0))
      getManageBuilds(LoginHelper.getPhoneNo(), new IGetBuildInfos()
      {
        public void onCallback(List<AreaInfo> buildInfos, String error)
        {
          // The copy must happen here because the inner list is cleared once this callback
          // returns; after an error the cache holds whatever partial list arrived.
          mBuildInfos.clear();
          mBuildInfos.addAll(buildInfos);
          if (callback != null)
            callback.onCallback(mBuildInfos, error);
        }
      });
    else if (callback != null)
      callback.onCallback(mBuildInfos, null);
  }

  /**
   * Finds buildings the user may manage in two requests: a SQL query yields the allowed keys, then
   * the full area list of the phone number is fetched and filtered against those keys. Nothing is
   * sent when callback is null.
   */
  public static void getManageBuilds(String phoneNo, IGetBuildInfos callback)
  {
    if (callback != null)
    {
      // Used as a bit mask: a user row matches when UserIdentity shares any of these bits.
      final int userType = 10;
      // Quotes are doubled so the phone number cannot break out of the SQL string literal
      String safePhoneNo = phoneNo == null ? null : phoneNo.replace("'", "''");
      // The server GUID is upper-cased and joined to the building id with a bar, giving keys such
      // as GUID|7, or GUID|0 when BuildingID is 0.
      FormatBuilder sql = new FormatBuilder("SELECT DISTINCT UPPER(LowLayerServiceGuid)+'|'+CAST(BuildingID AS VARCHAR(20)) AS BuildKey");
      sql.append(" FROM LandlordManageScope JOIN UserInfo ON LandlordID = [Index]");
      sql.append(" WHERE (UserIdentity & %d) <> 0 AND strPhoneNo = '%s'", userType, safePhoneNo);
      ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString())
      {
        public boolean onCallbackByMsg(MessageBag backBag)
        {
          // An error in the first query ends the flow with an empty list and no second request.
          if (backBag.isError())
            callback.onCallback(new ArrayList<>(), backBag.getResultDescribe());
          else
          {
            DataTable dt = (DataTable) backBag.getValue(1);
            final List<String> buildKeys = new ArrayList<>();
            for (int i = 0; i < dt.count(); i++)
              buildKeys.add(dt.getRow(i).get("BuildKey"));
            // The second request starts only after the key list is complete, since the filter
            // below reads it.
            ConnectHelper.sendMessage(new MAMsg0x00000012(phoneNo)
            {
              private List<AreaInfo> tBuildInfos = new ArrayList<>();

              public boolean onCallbackByMsg(MessageBag backBag)
              {
                String error = null;
                if (backBag.isError())
                {
                  error = backBag.getResultDescribe();
                  callback.onCallback(tBuildInfos, error);
                  tBuildInfos.clear();
                  tBuildInfos = null;
                }
                else
                {
                  List<AreaInfoResponseItem> items = (List<AreaInfoResponseItem>) backBag.getValue(1);
                  // With no allowed keys no building is accepted, so the callback gets an empty
                  // list.
                  if (items != null)
                    for (AreaInfoResponseItem item : items)
                      for (AreaInfo build : item.getAreaInfoList())
                        if (buildKeys.size() > 0)
                        {
                          String serverId = build.getServerId();
                          // A building passes if its exact key is allowed or its server has the
                          // key ending in |0, which admits every building of that server; e.g. the
                          // allowed key S|0 admits S|3 and S|9, while S|3 alone admits only
                          // building 3.
                          String buildKey = String.format("%s|%d", serverId, build.getId());
                          String serverKey = String.format("%s|0", serverId);
                          if (buildKeys.contains(serverKey) || buildKeys.contains(buildKey))
                            tBuildInfos.add(build);
                        }
                  if (backBag.isEnd())
                  {
                    callback.onCallback(tBuildInfos, error);
                    tBuildInfos.clear();
                    tBuildInfos = null;
                  }
                }
                return true;
              }
            });
          }
          return true;
        }
      });
    }
  }

  /**
   * Fetches buildings tied to an account key built from idNo, adding every area of every reply
   * part without filtering; nothing is sent when callback is null.
   */
  public static void getBuildFromIdNo(String idNo, IGetBuildInfos callback)
  {
    if (callback != null)
      ConnectHelper.sendMessage(new MAMsg0x0000004D(new AccountKey(3, idNo))
      {
        // Local list that shadows the static cache of the same name; the cache is not touched
        // here.
        private List<AreaInfo> mBuildInfos = new ArrayList<>();

        public boolean onCallbackByMsg(MessageBag backBag)
        {
          String error = null;
          if (backBag.isError())
          {
            error = backBag.getResultDescribe();
            callback.onCallback(mBuildInfos, error);
            mBuildInfos.clear();
            mBuildInfos = null;
          }
          else
          {
            List<AreaInfoResponseItem> items = (List<AreaInfoResponseItem>) backBag.getValue(1);
            if (items != null)
              for (AreaInfoResponseItem item : items)
                mBuildInfos.addAll(item.getAreaInfoList());
            if (backBag.isEnd())
            {
              callback.onCallback(mBuildInfos, error);
              mBuildInfos.clear();
              mBuildInfos = null;
            }
          }
          return true;
        }
      });
  }

  /**
   * Fetches every building in the phone number's area list, without the managed-scope filter that
   * getManageBuilds applies.
   */
  public static void getAllBuilds(String phoneNo, IGetBuildInfos callback)
  {
    if (callback != null)
      ConnectHelper.sendMessage(new MAMsg0x00000012(phoneNo)
      {
        private List<AreaInfo> tBuildInfos = new ArrayList<>();

        public boolean onCallbackByMsg(MessageBag backBag)
        {
          String error = null;
          if (backBag.isError())
          {
            error = backBag.getResultDescribe();
            callback.onCallback(tBuildInfos, error);
            tBuildInfos.clear();
            tBuildInfos = null;
          }
          else
          {
            List<AreaInfoResponseItem> items = (List<AreaInfoResponseItem>) backBag.getValue(1);
            if (items != null)
              for (AreaInfoResponseItem item : items)
                for (AreaInfo build : item.getAreaInfoList())
                  tBuildInfos.add(build);
            if (backBag.isEnd())
            {
              callback.onCallback(tBuildInfos, error);
              tBuildInfos.clear();
              tBuildInfos = null;
            }
          }
          return true;
        }
      });
  }

  /**
   * Looks up a building name, floor and house name with one SQL query and reports them through the
   * callback; missing data gives null names and floor 0.
   */
  public static void getBuildHouseName(String serverId, int buildId, int houseId, IBuildHouseName callback)
  {
    if (callback != null)
    {
      // An empty server id, or neither id positive, answers at once with nulls and sends no query.
      if (TextUtils.isEmpty(serverId) || ((buildId <= 0) && (houseId <= 0)))
      {
        callback.onCallback(null, 0, null);
        return;
      }
      // Per-server tables are named with a suffix derived from the server GUID.
      String tableSuffix = DataTable.guid2TableName(serverId);
      FormatBuilder sql = new FormatBuilder("SELECT AI.strName BuildName,RI.Floor,RI.strFullName HouseName FROM AreaInfo@%s AI ", tableSuffix);
      sql.append("JOIN BuildingRoomInfo@%s BR on BR.ContainerEntityID = 65 AND BR.ContainerID = AI.nID ", tableSuffix);
      // The outer join keeps the building row when no house matches, so the building name still
      // arrives even when the building has no houses.
      sql.append("LEFT OUTER JOIN RoomInfo@%s RI ON BR.ChildEntityID = 66 AND ChildID = RI.nID ", tableSuffix);
      sql.append("WHERE AI.nID = %d", buildId);
      // Without a positive houseId the rows are not narrowed to one house, and only the first row
      // is read below.
      if (houseId > 0)
        sql.append(" AND RI.nID = %d", houseId);
      try
      {
        ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString())
        {
          // Set through initializtion, which stores the callback and returns the message so it can
          // be passed straight to sendMessage.
          private IBuildHouseName mCallback;

          public MAMsg0x00000011 initializtion(IBuildHouseName callback)
          {
            mCallback = callback;
            return this;
          }

          public boolean onCallbackByMsg(MessageBag backBag)
          {
            String buildName = null;
            String houseName = null;
            int floor = 0;
            // An error reply falls through and reports nulls and floor 0, the same as an empty
            // result.
            if (!backBag.isError())
            {
              DataTable dt = (DataTable) backBag.getValue(1);
              if (dt.count() > 0)
              {
                DataTable.DataRow row = dt.getRow(0);
                buildName = row.get("BuildName");
                houseName = row.get("HouseName");
                floor = row.getInteger("Floor", Integer.valueOf(0));
              }
            }
            mCallback.onCallback(buildName, floor, houseName);
            return true;
          }
        }.initializtion(callback));
      }
      catch (Exception e)
      {
        // A failure to build or send the request still answers the callback with empty values.
        L.e("BuildSelectHelper.getBuildHouseName", e);
        callback.onCallback(null, 0, null);
      }
    }
  }

  /**
   * Turns a floor number into Chinese numerals followed by 楼. Text starting with 一十, such as 一十二,
   * loses its first character and becomes 十二.
   */
  public static String floorNoToChi(int floorNo)
  {
    String floorText = NumberFormat.toChineseCharI(String.valueOf(floorNo));
    if (floorText.startsWith("一十"))
      floorText = floorText.substring(1);
    return String.format("%s楼", floorText);
  }

  /**
   * Formats the floor in brackets with F, e.g. 3 gives (3F).
   */
  public static String floorNoToEng(int floorNo) { return String.format("(%dF)", floorNo); }

  /**
   * Orders shorter names first and compares equal-length names as strings, so 9 sorts before 10
   * and A2 before A10, which a plain string comparison would reverse.
   */
  public static int compareName(String lText, String rText)
  {
    return (lText.length() < rText.length() ? -1 : (rText.length() < lText.length() ? 1 : lText.compareTo(rText)));
  }

  /**
   * Static cache of managed buildings shared by all instances; filled by getManageBuilds(boolean,
   * ...) and emptied by clearAllBuild.
   */
  private static List<AreaInfo> mBuildInfos = new ArrayList<>();
  private BaseActivity mActivity;
  /**
   * When true, the floor and house lists start with an entry of value 0 meaning all floors or all
   * houses.
   */
  private boolean mHouseCanEmpty;
  private String mServerId = null;
  /**
   * Current selection; 0 means nothing is chosen at that level.
   */
  private int mBuildId = 0, mFloorNo = 0, mHouseId = 0;
  private String mBuildName = "", mFloorName = "", mHouseName = "";
  /**
   * Passed to the building menu; reloadBuild(boolean, ...) sets it true, while the phone-number
   * and all-building loads set it false.
   */
  private boolean mCanReloadBuild = false;
  /**
   * Adapters backing the three menus; the floor and house adapters are created on first load and
   * refilled on each later one.
   */
  private ValueTextAdapter mBuildDatas, mFloorDatas, mHouseDatas;

  public BuildHouseHelper(BaseActivity activity, boolean houseCanEmpty)
  {
    mActivity = activity;
    mHouseCanEmpty = houseCanEmpty;
    // The building adapter's reload forces a fresh fetch from the server. It then refreshes the
    // list on the UI thread, closes the progress dialog and warns when no building came back.
    mBuildDatas = new ValueTextAdapter(mActivity)
    {
      public void reload()
      {
        reloadBuild(true, new BuildLoad()
        {
          public void onLoaded()
          {
            mActivity.runOnUiThread(new Runnable()
            {
              public void run()
              {
                mBuildDatas.notifyDataSetChanged();
                mActivity.closeProgressDialog();
                if (mBuildDatas.getCount() <= 0)
                  mActivity.showToastDialog("亲，没有查询到楼栋，请联系客服！");
              }
            });
          }
        });
      }
    };
  }

  public String getServerId() { return mServerId; }
  public int getBuildId() { return mBuildId; }
  public String getBuildName() { return mBuildName; }
  public int getFloorId() { return mFloorNo; }
  public String getFloorName() { return mFloorName; }
  public int getHouseId() { return mHouseId; }
  public String getHouseName() { return mHouseName; }

  /**
   * Shows the building menu; nothing happens with a null callback. On confirm the whole selection
   * is reset and the picked building becomes current, while cancelling reports null.
   */
  public void showSelectBuildMenu(ICurBuildChanged callback)
  {
    if (callback != null)
      new MenuFullScreenDialog(mActivity, mCanReloadBuild)
      {
        protected void onDismissed(int resultCode, IntentData resultData)
        {
          super.onDismissed(resultCode, resultData);
          if (resultCode == Activity.RESULT_OK)
          {
            clearBuild();
            // The menu returns the chosen ValueText, whose value is the AreaInfo stored by the
            // reload methods.
            ValueText curBuild = (ValueText) resultData.getExtras();
            AreaInfo build = curBuild.getValue(null);
            mServerId = build.getServerId();
            mBuildId = build.getId();
            mBuildName = curBuild.getFullText();
            // Returning true means the caller handles the next step; false falls back to
            // loadBuildFloor with no callback, which then closes the progress dialog on its own.
            if (!callback.onChanged(build))
              loadBuildFloor(null);
          }
          else
            callback.onChanged(null);
        }
      }.setAdapter(mBuildDatas).setTitle("选择楼栋").show();
  }

  /**
   * Loads the floors of the current server and building into the floor adapter; mServerId and
   * mBuildId must be set first. The first message's reply is not read: it only starts the SQL
   * query for distinct floors, ordered by number.
   */
  public void loadBuildFloor(final FloorLoad callback)
  {
    mActivity.showProgressDialog("正在加载楼层...");
    try
    {
      ConnectHelper.sendMessage(new MAMsg0x00000023(mServerId, mBuildId)
      {
        public boolean onCallbackByMsg(MessageBag backBag)
        {
          try
          {
            // Created lazily and cleared each time, so the list never mixes the floors of two
            // buildings.
            if (mFloorDatas == null)
              mFloorDatas = new ValueTextAdapter(mActivity);
            mFloorDatas.clear();
            if (mHouseCanEmpty)
              mFloorDatas.add(new ValueText(Integer.valueOf(0), "全部楼层"));
            String serverGuid = DataTable.guid2TableName(mServerId);
            String bTable = String.format("BuildingRoomInfo@%s", serverGuid);
            String rTable = String.format("RoomInfo@%s", serverGuid);
            // The query is prefixed with a check built by makeExistsTableSql for both per-server
            // tables.
            String existsTable = MAMsg0x00000011.makeExistsTableSql(bTable, rTable);
            FormatBuilder sql = new FormatBuilder("%s SELECT DISTINCT R.Floor FloorNo", existsTable);
            sql.append(" FROM %s R LEFT JOIN %s B ON B.ChildId = R.nid", rTable, bTable);
            sql.append(" WHERE B.ContainerEntityID = 65 AND B.ChildEntityID = 66");
            sql.append("   AND B.ContainerId = %d", mBuildId);
            sql.append(" ORDER BY R.Floor");
            ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString())
            {
              // Finishes the load. Without a callback the progress dialog is closed here;
              // otherwise onLoaded is expected to close it, and a throwing onLoaded still gets it
              // closed.
              private void onCallback()
              {
                if (callback == null)
                  mActivity.closeProgressDialog();
                else
                  try
                  {
                    callback.onLoaded();
                  }
                  catch (Exception e)
                  {
                    L.e("BuildHouseHelper.loadBuildFloor", e);
                    mActivity.closeProgressDialog();
                  }
              }

              public boolean onCallbackByMsg(MessageBag backBag)
              {
                try
                {
                  ValueText item;
                  // Errors and empty results still call onCallback first, so the progress dialog
                  // does not stay open, then show a message.
                  if (backBag.isError())
                  {
                    onCallback();
                    mActivity.showToastDialog("查询楼层失败，%s！", backBag.getResultDescribe(mServerId));
                    return true;
                  }
                  else
                  {
                    DataTable dt = (DataTable) backBag.getValue(1);
                    if (dt.isEmpty())
                    {
                      onCallback();
                      mActivity.showToastDialog("未查询到楼层信息！");
                      return true;
                    }
                    else
                      for (int i = 0; i < dt.count(); i++)
                      {
                        // Floor 3, for example, gets Chinese text and (3F). An onLoading that
                        // returns true makes that floor current, and if several return true the
                        // last one wins.
                        int floorNo = Integer.valueOf(dt.getRow(i).get("FloorNo"));
                        item = new ValueText(floorNo, floorNoToChi(floorNo), floorNoToEng(floorNo));
                        mFloorDatas.add(item);
                        if ((callback != null) && callback.onLoading(floorNo))
                        {
                          mFloorNo = floorNo;
                          mFloorName = item.getFullText();
                        }
                      }
                  }
                }
                catch (Exception e)
                {
                  // A parse failure keeps the floors added so far and still finishes through
                  // onCallback below.
                  L.e("BuildSelectHelper.loadFloorHouse", e);
                }
                onCallback();
                return true;
              }
            });
          }
          catch (Exception e)
          {
            // A failure while building the query ends the load the same way onCallback does.
            L.e("BuildSelectHelper.loadBuildFloor", e);
            if (callback == null)
              mActivity.closeProgressDialog();
            else
              try
              {
                callback.onLoaded();
              }
              catch (Exception ex)
              {
                L.e("BuildHouseHelper.loadBuildFloor", ex);
                mActivity.closeProgressDialog();
              }
          }
          return true;
        }
      });
    }
    catch (Exception e)
    {
      // If sending the first message fails, the load ends at once: the dialog is closed when there
      // is no callback, and onLoaded is called otherwise.
      L.e("BuildSelectHelper.loadBuildFloor", e);
      if (callback == null)
        mActivity.closeProgressDialog();
      else
        callback.onLoaded();
    }
  }

  /**
   * floorCount is not used; this overload just runs the normal floor load.
   */
  public void loadBuildFloor(int floorCount, FloorLoad callback) { loadBuildFloor(callback); }

  /**
   * Sets the current building directly, without a menu, and loads its floors; the floor and house
   * fields are left as they were.
   */
  public void loadBuildFloor(String serverId, int buildId, String buildName, FloorLoad callback)
  {
    mServerId = serverId;
    mBuildId = buildId;
    mBuildName = buildName;
    loadBuildFloor(callback);
  }

  /**
   * Shows the floor menu only after a building is chosen and its floors are loaded; otherwise a
   * toast asks for a building first.
   */
  public void showSelectFloorMenu(ICurFloorChanged callback)
  {
    if (callback != null)
      if ((mBuildId > 0) && (mFloorDatas != null))
        new MenuFullScreenDialog(mActivity)
        {
          protected void onDismissed(int resultCode, IntentData resultData)
          {
            super.onDismissed(resultCode, resultData);
            if (resultCode == Activity.RESULT_OK)
            {
              // Resets floor and house before storing the pick; picking the all-floors entry
              // stores 0.
              clearFloor();
              ValueText curFloor = (ValueText) resultData.getExtras();
              mFloorNo = (int) curFloor.getValue(0);
              mFloorName = curFloor.getFullText();
              // False lets the helper load the houses itself. With floor 0 that only resets the
              // house list to its optional all-houses entry, and the house menu then refuses to
              // open because mFloorNo is 0.
              if (!callback.onChanged(mFloorNo))
                loadHouseByFloor(mFloorNo, null);
            }
            else
              callback.onChanged(0);
          }
        }.setAdapter(mFloorDatas).setTitle(mBuildName).show();
      else
        mActivity.showToastDialog("请先选择楼栋！");
  }

  /**
   * Loads the houses of the current building on floorId into the house adapter, sorted by full
   * name. It reads mServerId and mBuildId, so a building must be current.
   */
  public void loadHouseByFloor(int floorId, final HouseLoad callback)
  {
    mActivity.showProgressDialog("正在加载房号...");
    try
    {
      if (mHouseDatas == null)
        mHouseDatas = new ValueTextAdapter(mActivity);
      mHouseDatas.clear();
      if (mHouseCanEmpty)
        mHouseDatas.add(new ValueText(Integer.valueOf(0), "全部房间"));
      // No query runs for floor 0 or below; the list keeps only the optional all-houses entry and
      // the load ends at once.
      if (floorId <= 0)
      {
        if (callback == null)
          mActivity.closeProgressDialog();
        else
          try
          {
            callback.onLoaded();
          }
          catch (Exception e)
          {
            L.e("BuildHouseHelper.loadHouseByFloor", e);
            mActivity.closeProgressDialog();
          }
      }
      else
      {
        String serverGuid = DataTable.guid2TableName(mServerId);
        String bTable = String.format("BuildingRoomInfo@%s", serverGuid);
        String rTable = String.format("RoomInfo@%s", serverGuid);
        String existsTable = MAMsg0x00000011.makeExistsTableSql(bTable, rTable);
        FormatBuilder sql = new FormatBuilder("%s SELECT r.nid RoomId,r.strFullName RoomName", existsTable);
        sql.append(" FROM %s r LEFT JOIN %s b ON b.ChildId = r.nid", rTable, bTable);
        sql.append(" WHERE b.ContainerEntityID = 65 AND b.ChildEntityID = 66");
        sql.append("      AND b.ContainerId = %d AND Floor = %d", mBuildId, floorId);
        sql.append(" ORDER BY r.strFullName");
        ConnectHelper.sendMessage(new MAMsg0x00000011(1, sql.toString())
        {
          private void onCallback()
          {
            if (callback == null)
              mActivity.closeProgressDialog();
            else
              try
              {
                callback.onLoaded();
              }
              catch (Exception e)
              {
                L.e("BuildHouseHelper.loadHouseByFloor", e);
                mActivity.closeProgressDialog();
              }
          }

          public boolean onCallbackByMsg(MessageBag backBag)
          {
            try
            {
              ValueText item;
              if (backBag.isError())
              {
                onCallback();
                mActivity.showToastDialog("查询房号失败，%s！", backBag.getResultDescribe(mServerId));
                return true;
              }
              else
              {
                DataTable dt = (DataTable) backBag.getValue(1);
                if (dt.isEmpty())
                {
                  onCallback();
                  mActivity.showToastDialog("未查询到房号信息！");
                  return true;
                }
                else
                  for (int i = 0; i < dt.count(); i++)
                  {
                    DataTable.DataRow row = dt.getRow(i);
                    // The RoomId becomes the item value. An onLoading that returns true makes that
                    // house current, and with several matches the last one wins.
                    int houseId = Integer.valueOf(row.get("RoomId"));
                    item = new ValueText(houseId, row.get("RoomName"));
                    mHouseDatas.add(item);
                    if ((callback != null) && callback.onLoading(houseId))
                    {
                      mHouseId = houseId;
                      mHouseName = item.getFullText();
                    }
                  }
              }
            }
            catch (Exception e)
            {
              // Rows read before a failure stay in the list, and onCallback still ends the load.
              L.e("BuildSelectHelper.loadFloorHouse", e);
            }
            onCallback();
            return true;
          }
        });
      }
    }
    catch (Exception e)
    {
      // Any failure before the request is sent ends the load the same way as the paths above.
      L.e("BuildSelectHelper.loadFloorHouse", e);
      if (callback == null)
        mActivity.closeProgressDialog();
      else
        try
        {
          callback.onLoaded();
        }
        catch (Exception ex)
        {
          L.e("BuildHouseHelper.loadHouseByFloor", ex);
          mActivity.closeProgressDialog();
        }
    }
  }

  /**
   * Shows the house menu only when a positive floor is current and houses were loaded; an empty
   * list gives a toast instead. Cancelling does not call back, unlike the building and floor
   * menus.
   */
  public void showSelectHouseMenu(ICurHouseChanged callback)
  {
    if (callback != null)
      if ((mFloorNo > 0) && (mHouseDatas != null))
        if (mHouseDatas.getCount() == 0)
          mActivity.showToastDialog("未查询到房号信息！");
        else
          new MenuFullScreenDialog(mActivity)
          {
            protected void onDismissed(int resultCode, IntentData resultData)
            {
              super.onDismissed(resultCode, resultData);
              if (resultCode == Activity.RESULT_OK)
              {
                // Only the house is reset; building and floor stay current.
                clearHouse();
                ValueText curHouse = (ValueText) resultData.getExtras();
                mHouseId = (int) curHouse.getValue(0);
                mHouseName = curHouse.getFullText();
                callback.onChanged(mHouseId, mHouseName);
              }
            }
          }.setAdapter(mHouseDatas).setTitle(mFloorName).show();
      else
        mActivity.showToastDialog("请先选择楼层！");
  }

  /**
   * Fills the building adapter from the cached managed buildings, or from the server when isReload
   * is true or the cache is empty, and enables reload in the building menu.
   */
  public void reloadBuild(boolean isReload, final BuildLoad callback)
  {
    mCanReloadBuild = true;
    mBuildDatas.clear();
    mActivity.showProgressDialog("正在加载楼栋列表...");
    getManageBuilds(isReload, new IGetBuildInfos()
    {
      public void onCallback(List<AreaInfo> buildInfos, String error)
      {
        // On error the adapter stays empty, yet onLoaded is still called so the caller can finish.
        if (!TextUtils.isEmpty(error))
          mActivity.showToastDialog("获取楼栋列表失败，%s！", error);
        else
        {
          for (AreaInfo build : buildInfos)
          {
            ValueText item = new ValueText(build, build.getName());
            mBuildDatas.add(item);
            // An onLoading that returns true makes that building current without touching floor or
            // house; with several matches the last one wins.
            if ((callback != null) && callback.onLoading(build))
            {
              mServerId = build.getServerId();
              mBuildId = build.getId();
              mBuildName = build.getName();
            }
          }
          mBuildDatas.sort();
        }
        if (callback != null)
          try
          {
            callback.onLoaded();
          }
          catch (Exception e)
          {
            L.e("BuildHouseHelper.reloadBuild", e);
            mActivity.closeProgressDialog();
          }
        else
          mActivity.closeProgressDialog();
      }
    });
  }

  /**
   * Loads the managed buildings for the given phone number straight from the server, skipping the
   * cache, and disables reload in the building menu.
   */
  public void reloadBuild(String phoneNo, final BuildLoad callback)
  {
    mCanReloadBuild = false;
    mBuildDatas.clear();
    mActivity.showProgressDialog("正在加载楼栋列表...");
    getManageBuilds(phoneNo, new IGetBuildInfos()
    {
      public void onCallback(List<AreaInfo> buildInfos, String error)
      {
        // After an error the toast is shown, but the list still fills with whatever arrived and
        // onLoaded still runs.
        if (!TextUtils.isEmpty(error))
        {
          mActivity.closeProgressDialog();
          mActivity.showToastDialog("获取楼栋列表失败，%s！", error);
        }
        mBuildDatas.clear();
        for (AreaInfo build : buildInfos)
        {
          ValueText item = new ValueText(build, build.getName());
          mBuildDatas.add(item);
          if ((callback != null) && callback.onLoading(build))
          {
            mServerId = build.getServerId();
            mBuildId = build.getId();
            mBuildName = build.getName();
          }
        }
        mBuildDatas.sort();
        if (callback != null)
          try
          {
            callback.onLoaded();
          }
          catch (Exception e)
          {
            L.e("BuildHouseHelper.reloadBuild", e);
            mActivity.closeProgressDialog();
          }
        else
          mActivity.closeProgressDialog();
      }
    });
  }

  /**
   * Picks the building automatically only when exactly one is loaded, then runs callback. With
   * none or several it just closes the progress dialog, and callback is not run.
   */
  public void reloadBuildByOnlyDisplay(boolean isReload, final Runnable callback)
  {
    reloadBuild(isReload, new BuildLoad()
    {
      public void onLoaded()
      {
        if (mBuildDatas.getCount() == 1)
        {
          AreaInfo build = mBuildDatas.getValue(0, null);
          if (build != null)
          {
            mServerId = build.getServerId();
            mBuildId = build.getId();
            mBuildName = build.getName();
          }
          if (callback != null)
            try
            {
              callback.run();
            }
            catch (Exception e)
            {
              L.e("BuildHouseHelper.reloadBuildByOnlyDisplay", e);
              mActivity.closeProgressDialog();
            }
        }
        else
          mActivity.closeProgressDialog();
      }
    });
  }

  /**
   * Picks the building whose id equals buildId, or the first one listed if none matches, and then
   * runs callback; with an empty list the selection is left as it was.
   */
  public void reloadBuildByOnlyDisplayDefaultOne(boolean isReload, @NonNull final int buildId,
    final Runnable callback)
  {
    reloadBuild(isReload, new BuildLoad()
    {
      public void onLoaded()
      {
        int count = mBuildDatas.getCount();
        AreaInfo build = null;
        for (int i = 0; i < count; i++)
        {
          AreaInfo item = mBuildDatas.getValue(i, null);
          if (item.getId() == buildId)
          {
            build = item;
            break;
          }
        }
        if (build == null)
          build = mBuildDatas.getValue(0, null);
        if (build != null)
        {
          mServerId = build.getServerId();
          mBuildId = build.getId();
          mBuildName = build.getName();
        }
        if (callback != null)
          try
          {
            callback.run();
          }
          catch (Exception e)
          {
            L.e("BuildHouseHelper.reloadBuildByOnlyDisplay", e);
            mActivity.closeProgressDialog();
          }
        else
          mActivity.closeProgressDialog();
      }
    });
  }

  /**
   * Works like reloadBuild with a phone number, but lists every building from getAllBuilds instead
   * of only the managed ones.
   */
  public void reloadAllBuild(String phoneNo, final BuildLoad callback)
  {
    mCanReloadBuild = false;
    mBuildDatas.clear();
    mActivity.showProgressDialog("正在加载楼栋列表...");
    getAllBuilds(phoneNo, new IGetBuildInfos()
    {
      public void onCallback(List<AreaInfo> buildInfos, String error)
      {
        if (!TextUtils.isEmpty(error))
        {
          mActivity.closeProgressDialog();
          mActivity.showToastDialog("获取楼栋列表失败，%s！", error);
        }
        mBuildDatas.clear();
        for (AreaInfo build : buildInfos)
        {
          ValueText item = new ValueText(build, build.getName());
          mBuildDatas.add(item);
          if ((callback != null) && callback.onLoading(build))
          {
            mServerId = build.getServerId();
            mBuildId = build.getId();
            mBuildName = build.getName();
          }
        }
        mBuildDatas.sort();
        if (callback != null)
          try
          {
            callback.onLoaded();
          }
          catch (Exception e)
          {
            L.e("BuildHouseHelper.reloadAllBuild", e);
            mActivity.closeProgressDialog();
          }
        else
          mActivity.closeProgressDialog();
      }
    });
  }

  /**
   * Applies the single-building auto selection of reloadBuildByOnlyDisplay to the unfiltered
   * building list of reloadAllBuild.
   */
  public void reloadAllBuildByOnlyDisplay(String phoneNo, final Runnable callback)
  {
    reloadAllBuild(phoneNo, new BuildLoad()
    {
      public void onLoaded()
      {
        if (mBuildDatas.getCount() == 1)
        {
          AreaInfo build = mBuildDatas.getValue(0, null);
          if (build != null)
          {
            mServerId = build.getServerId();
            mBuildId = build.getId();
            mBuildName = build.getName();
          }
          if (callback != null)
            try
            {
              callback.run();
            }
            catch (Exception e)
            {
              L.e("BuildHouseHelper.reloadAllBuildByOnlyDisplay", e);
              mActivity.closeProgressDialog();
            }
        }
        else
          mActivity.closeProgressDialog();
      }
    });
  }

  /**
   * Resets the building and, through the chained calls, the floor and house too.
   */
  private void clearBuild()
  {
    mServerId = null;
    mBuildId = 0;
    mBuildName = "";
    clearFloor();
  }

  private void clearFloor()
  {
    mFloorNo = 0;
    mFloorName = "";
    clearHouse();
  }

  private void clearHouse()
  {
    mHouseId = 0;
    mHouseName = "";
  }

  /**
   * Pair of server id and display name returned by getUsableServers.
   */
  public static class ServerInfo
  {
    private String mId;
    private String mName;

    public String getId() { return mId; }
    public String getName() { return mName; }

    public ServerInfo(String id, String name)
    {
      mId = id;
      mName = name;
    }

    /**
     * Compares the id with a plain string; collections do not use this overload and still call
     * Object.equals.
     */
    public boolean equals(String id) { return mId.equals(id); }
  }

  /**
   * Hooks for a building load: onLoading is asked about each building, and true makes it current;
   * onLoaded runs after the list is filled and is left to close the progress dialog.
   */
  public abstract static class BuildLoad
  {
    public boolean onLoading(AreaInfo build) { return false; }
    public void onLoaded() {}
  }

  /**
   * Same hooks for a floor load: true from onLoading makes that floor current, and onLoaded ends
   * the load.
   */
  public abstract static class FloorLoad
  {
    public boolean onLoading(int floor) { return false; }
    public void onLoaded() {}
  }

  /**
   * Same hooks for a house load: true from onLoading makes that house current, and onLoaded ends
   * the load.
   */
  public abstract static class HouseLoad
  {
    public boolean onLoading(int houseId) { return false; }
    public void onLoaded() {}
  }

  /**
   * Told of a confirmed building, or of null on cancel; returning true stops the helper from
   * loading floors itself.
   */
  public interface ICurBuildChanged
  {
    boolean onChanged(AreaInfo build);
  }

  /**
   * Told of the confirmed floor, or of 0 on cancel or for the all-floors entry; returning true
   * stops the helper from loading houses itself.
   */
  public interface ICurFloorChanged
  {
    boolean onChanged(int floor);
  }

  /**
   * Told only of a confirmed house, with its id and full display text.
   */
  public interface ICurHouseChanged
  {
    void onChanged(int houseId, String houseName);
  }

  /**
   * Receives lookup results; null names and floor 0 mean nothing was found or the lookup failed.
   */
  public interface IBuildHouseName
  {
    void onCallback(String buildName, int floor, String houseName);
  }

  /**
   * Receives a building list and an error text that is null on success. For the message-based
   * fetches the list is cleared right after the call returns, so copy it to keep it.
   */
  public interface IGetBuildInfos
  {
    void onCallback(List<AreaInfo> buildInfos, String error);
  }

  /**
   * Receives the distinct servers and an error text that is null on success; the list is cleared
   * right after the call returns.
   */
  public interface IGetServers
  {
    void onCallback(List<ServerInfo> serverInfos, String error);
  }

  /**
   * Sorts ValueText items by full display text through compareName, so shorter names come first.
   */
  public static class BuildComparator implements Comparator<ValueText>
  {
    public int compare(ValueText lhs, ValueText rhs)
    {
      return compareName(lhs.getFullText(), rhs.getFullText());
    }
  }
}
