/*
 * Mutable holder for the building data that a QR code resolves to. Each setter returns this, so
 * values can be chained onto a new instance, and unset fields keep Java defaults: null, or 0 for
 * the ints.
 */
package com.renteria.view.qrcode;

import android.text.TextUtils;

import java.util.Date;

/**
 * 二维码对应的楼宇信息
 */
public class QrBuildInfo {

  /**
   * 服务器标识
   */
  private String mServerId;
  /**
   * 楼宇标识
   */
  private int mBuildId;
  /**
   * 楼宇名称
   */
  private String mBuildName;
  /**
   * 楼宇层数
   */
  private int mFloorCount;

  /**
   * 路院标识
   */
  private int mHouseId;

  /**
   * 路院名字
   */
  private String mHouseName;

  /**
   * 二维码过期时间
   */
  private Date mExpiredTime;

  /**
   * 二维码房东账号
   */
  private String mLanlordAccount;

  public QrBuildInfo() {
  }

  public String getServerId() {
    return mServerId;
  }

  public QrBuildInfo setServerId(String serverId) {
    mServerId = serverId;
    return this;
  }

  public int getBuildId() {
    return mBuildId;
  }

  public QrBuildInfo setBuildId(int buildId) {
    mBuildId = buildId;
    return this;
  }

  public String getBuildName() {
    return mBuildName;
  }

  public QrBuildInfo setBuildName(String buildName) {
    mBuildName = buildName;
    return this;
  }

  public int getFloorCount() {
    return mFloorCount;
  }

  public QrBuildInfo setFloorCount(int floorCount) {
    mFloorCount = floorCount;
    return this;
  }

  public int getHouseId() {
    return mHouseId;
  }

  public QrBuildInfo setHouseId(int houseId) {
    mHouseId = houseId;
    return this;
  }

  public String getHouseName() {
    return mHouseName;
  }

  public QrBuildInfo setHouseName(String houseName) {
    mHouseName = houseName;
    return this;
  }

  public Date getExpiredTime() {
    return mExpiredTime;
  }

  public QrBuildInfo setExpiredTime(Date expiredTime) {
    mExpiredTime = expiredTime;
    return this;
  }

  public String getLanlordAccount() {
    return mLanlordAccount;
  }

  public QrBuildInfo setLanlordAccount(String landlord) {
    mLanlordAccount = landlord;
    return this;
  }

  /**
   * Requires a non-null server id, a build id above zero and a non-empty landlord account; house
   * id, house name, floor count and expiry are not checked. WebService.parseWeiXinUrl leaves the
   * build id at 0 when AreaID is missing, which makes this false.
   */
  public boolean isValid() {
    return mServerId != null && mBuildId > 0 && !TextUtils.isEmpty(mLanlordAccount);
  }
}
