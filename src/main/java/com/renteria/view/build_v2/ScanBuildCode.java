/*
 * Guides a renter through binding to a building after scanning its QR code, as a chain of dialogs
 * and server messages in which each step starts the next from its callback. The scan result is
 * looked up with a SQL query, and the matching row becomes a CheckInApply held in mScanApply,
 * which every later step reads. The chain runs house selection, an optional profile edit and card
 * entry. It then grants access either at once or after a landlord card swipe, removes temporary
 * cards, sends the grant and finally sends the application. Message callbacks that lead to a
 * dialog go through runOnUiThread first, and the outcome reaches the caller through
 * IScanQrCodeFinish.
 */
package com.renteria.view.build_v2;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.AccountDetailInfo;
import com.renteria.communication.message.AuthorByRenter;
import com.renteria.communication.message.CardInfo;
import com.renteria.communication.message.CheckInApply;
import com.renteria.communication.phone.MAMsg0x0000000A;
import com.renteria.communication.phone.MAMsg0x0000000C;
import com.renteria.communication.phone.MAMsg0x00000011;
import com.renteria.communication.phone.MAMsg0x00000024;
import com.renteria.communication.phone.MAMsg0x00000041;
import com.renteria.communication.phone.MAMsg0x00000049;
import com.renteria.unit.DataTable;
import com.renteria.unit.FormatBuilder;
import com.renteria.unit.HtmlHelper;
import com.renteria.unit.L;
import com.renteria.unit.LoginHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.card_v2.AddCardFromRenter;
import com.renteria.view.card_v2.ReadCardDialog;
import com.renteria.view.card_v2.SelectHouseFromRenterDialog;
import com.renteria.view.qrcode.ErcodeScanDialog;
import com.renteria.view.user.EditUserInfoDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one bind attempt at a time: mScanApply is replaced on each startBindGuide call, and later
 * steps read the field rather than a captured copy, so they always see the latest apply.
 */
public class ScanBuildCode
{
    /**
     * Used for every progress dialog, toast, dialog parent and hop to the UI thread.
     */
    private BaseActivity mActivity;
    /**
     * Optional listener; it is null-checked before each call, so passing null just drops the
     * notifications.
     */
    private IScanQrCodeFinish mScanFinish;
    /**
     * Built at the start of a chain and passed to the house and card dialogs; later steps read its
     * house, expiry, card list and checked phone numbers from it.
     */
    private CheckInApply mScanApply;
    /**
     * Kept only while the house dialog is open (its onDismissed clears it) so onScanFinish can
     * close it.
     */
    private SelectHouseFromRenterDialog mShDialog;
    /**
     * Kept only while the card dialog is open (its onDismissed clears it) so onScanFinish can
     * close it.
     */
    private AddCardFromRenter mAcDialog;

    /**
     * Only stores references; nothing is shown until showScanQrCode or a startBindGuide overload
     * is called.
     */
    public ScanBuildCode(BaseActivity activity
            , IScanQrCodeFinish scanFinish)
    {
        this.mActivity = activity;
        this.mScanFinish = scanFinish;
    }

    /**
     * Opens the scanner dialog; all further work happens in its onDismissed once the user finishes
     * scanning.
     */
    public void showScanQrCode()
    {
        ErcodeScanDialog scanDialog = new ErcodeScanDialog(mActivity)
        {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData)
            {
                super.onDismissed(resultCode, resultData);
                // A cancelled or failed scan ends silently, before any progress dialog is opened.
                if(resultCode != Activity.RESULT_OK)
                {
                    return;
                }
                mActivity.showProgressDialog("正在查询楼栋信息...");
                try
                {
                    // The scan result arrives as the extras object; a value that is not a String
                    // throws ClassCastException, which the catch below turns into an error toast.
                    String weiXinUrl = (String)resultData.getExtras();
                    // Escape quotes so the scanned content stays inside the SQL string literal
                    if(weiXinUrl != null)
                    {
                        weiXinUrl = weiXinUrl.replace("'", "''");
                    }
                    // Q.nType is aliased CodeType so it does not clash with U.nType in the row;
                    // both halves of the UNION ALL use this same column list.
                    String fields = "U.strPhoneNo,U.nType,Q.nIndex,Q.nType CodeType,Q.strServerID,Q.nDoorID";
                    FormatBuilder msgText = new FormatBuilder("SELECT %s", fields);
                    msgText.append(  "  FROM UserInfo U JOIN QRCodeInfo Q ON Q.strLanlordAccount = U.strPhoneNo");
                    msgText.append(   "  WHERE Q.strContent = '%s'", weiXinUrl);
                    // The second half searches QRCodeInfoEx with the same content, so a code
                    // listed in either table is found; only the first returned row is used below.
                    msgText.append( "  UNION ALL SELECT %s", fields);
                    msgText.append(   "  FROM UserInfo U JOIN QRCodeInfoEx Q ON Q.strLanlordAccount = U.strPhoneNo");
                    msgText.append(  "  WHERE Q.strContent = '%s'", weiXinUrl);
                    MAMsg0x00000011 msg0x00000011 = new MAMsg0x00000011(1, msgText.toString())
                    {
                        @Override
                        public boolean onCallbackByMsg(MessageBag backBag)
                        {
                            if(backBag.isError())
                            {
                                mActivity.closeProgressDialog();
                                mActivity.showToastDialog("查询楼栋信息失败，%s！", backBag.getResultDescribe());
                                return true;
                            }
                            // Value 1 of the reply holds the result table; an empty table means no
                            // landlord row matched this code.
                            DataTable dtbResult = (DataTable)backBag.getValue(1);
                            if(dtbResult.count() <= 0)
                            {
                                mActivity.closeProgressDialog();
                                mActivity.showToastDialog("未查询到房东信息，请联系客服！");
                                return true;
                            }
                            DataTable.DataRow drwResult = dtbResult.getRow(0);
                            String landlordAccount = drwResult.get("strPhoneNo");
                            // A missing nType defaults to 1, which fails isLandlordOrAssist, so
                            // such a row is reported as an outdated code and the chain stops.
                            int nType = drwResult.getInteger("nType", 1);
                            String strServerID = drwResult.get("strServerID");
                            int nBuildingId = drwResult.getInteger("nDoorID", 0);
                            int nIndex = drwResult.getInteger("nIndex", 0);
                            int nCodeType = drwResult.getInteger("CodeType", 0);

                            if(!isLandlordOrAssist(nType))
                            {
                                mActivity.closeProgressDialog();
                                mActivity.showToastDialog("二维码信息已过时，请联系房东！");
                                return true;
                            }
                            // The renter id comes from the logged-in phone number; from here on
                            // the chain is the same as a direct startBindGuide call.
                            CheckInApply scanApply = new CheckInApply();
                            scanApply.setServerId(strServerID);
                            scanApply.setBuildId(nBuildingId);
                            scanApply.setLandlordId(landlordAccount);
                            scanApply.setLandlordType(nType);
                            scanApply.setRenterId(LoginHelper.getPhoneNo());
                            scanApply.setCodeIndex(nIndex);
                            scanApply.setCodeType(nCodeType);
                            startBindGuide(scanApply);
                            return true;
                        }
                    };
                    ConnectHelper.sendMessage(msg0x00000011);
                }
                catch (Exception e)
                {
                    L.e("ErcodeScanDialog.onDismiss", e);
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("读取房东信息失败，请重新扫描二维码或联系客服！");
                }
            }
        };
        scanDialog.show();
    }

    /**
     * Entry point for an apply that is already filled in, as built after the scan. runOnUiThread
     * is used because the scan path calls this from a message callback.
     */
    public void startBindGuide(CheckInApply scanApply)
    {
        this.mScanApply = scanApply;
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    showSelectHouse();
                }
                catch (Exception e)
                {
                    L.e("ScanBuildCode.startBindGuide", e);
                }
            }
        });
    }

    /**
     * Starts a chain from a landlord phone number alone, with no server, building or code index
     * set. Landlord type 2 makes showAddCard take the direct-grant branch (2 & 2 = 2), skipping
     * the landlord swipe.
     */
    public void startBindGuide(String phoneNO)
    {
        this.mScanApply = new CheckInApply();
        this.mScanApply.setLandlordId(phoneNO);
        this.mScanApply.setLandlordType(2);
        this.mScanApply.setRenterId(LoginHelper.getPhoneNo());
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    showSelectHouse();
                }
                catch (Exception e)
                {
                    L.e("ScanBuildCode.startBindGuide", e);
                }
            }
        });
    }

    /**
     * Closes any progress dialog left by the query, then lets the renter choose a house for
     * mScanApply.
     */
    private void showSelectHouse()
    {
        mActivity.closeProgressDialog();

        mShDialog = new SelectHouseFromRenterDialog(mActivity, mScanApply)
        {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData)
            {
                super.onDismissed(resultCode, resultData);
                if (resultCode == Activity.RESULT_OK)
                {
                    // On OK, an empty account profile sends the renter to editUserInfo first; if
                    // that edit is cancelled, the chain stops there.
                    AccountDetailInfo accountInfo = ConnectHelper.getDetailAccount();
                    if(accountInfo.isEmpty())
                    {
                        editUserInfo();
                    }
                    else
                    {
                        showAddCard();
                    }
                }
                // Cleared after any result, including cancel, so onScanFinish will not dismiss a
                // dialog that is already closed.
                mShDialog = null;
            }
        };
        mShDialog.show();
    }

    /**
     * Opens the profile editor with a null second argument. On OK it copies the user name into the
     * apply, tells the listener the profile changed, then continues to card entry.
     */
    private void editUserInfo()
    {
        new EditUserInfoDialog(mActivity, null)
        {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData)
            {
                super.onDismissed(resultCode, resultData);

                if (resultCode == Activity.RESULT_OK)
                {
                    // The name set here is shown later in the landlord swipe dialog.
                    mScanApply.setRenterName(ConnectHelper.getUserName(true));

                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if(mScanFinish != null)
                                {
                                    mScanFinish.onUserInfoChanged();
                                }
                                showAddCard();
                            }
                            catch (Exception e)
                            {
                                L.e("ScanBuildCode.showBindCard", e);
                            }
                        }
                    });
                }
            }
        }.setTitle("完善资料").show();
    }

    /**
     * Lets the renter enter cards for the apply, then branches on the landlord type held by the
     * dialog's mBindApply.
     */
    private void showAddCard()
    {
        mActivity.closeProgressDialog();

        mAcDialog = new AddCardFromRenter(mActivity, mScanApply)
        {
            @Override
            protected void onDismissed(int resultCode, IntentData resultData)
            {
                super.onDismissed(resultCode, resultData);
                if(resultCode == Activity.RESULT_OK)
                {
                    // If bit 2 is set, access is granted at once; otherwise the building's
                    // landlords are loaded and one of them must swipe a card. For example, type 8
                    // gives 8 & 2 = 0 and goes to loadBuildLandlord, while type 10 gives 2 and
                    // skips it.
                    if((mBindApply.getLandlordType() & 2) == 2)
                    {
                        openRenterAuthor();
                    }
                    else
                    {
                        loadBuildLandlord();
                    }
                }
                mAcDialog = null;
            }
        };
        mAcDialog.show();
    }

    /**
     * Shows the apply details and waits for a card swipe, then grants access on OK.
     */
    private void showCountDown()
    {
        mActivity.closeProgressDialog();
        new ReadCardDialog(mActivity)
        {
            @Override
            protected View getTipView()
            {
                View view = View.inflate(mActivity, R.layout.v2_item_landlord_swing_card_confirm_tip, null);
                TextView txvName = (TextView) view.findViewById(R.id.txvName);
                TextView txvBuild = (TextView) view.findViewById(R.id.txvBuild);
                TextView txvHouse = (TextView) view.findViewById(R.id.txvHouse);
                TextView txvValidity = (TextView) view.findViewById(R.id.txvValidity);
                TextView txvTip = (TextView) view.findViewById(R.id.txvTip);

                txvName.setText(mScanApply.getRenterName());
                txvBuild.setText(mScanApply.getBuildName());
                txvHouse.setText(mScanApply.getHouseName());
                txvValidity.setText(formatDate(mScanApply.getExpiredTime()));
                txvTip.setText(Html.fromHtml(String.format("<br>请%s刷卡确认", HtmlHelper.getStressTip("房东"))));
                return view;
            }

            @Override
            protected boolean isValidCard(CardInfo cardInfo)
            {
                // Always set before this dialog can open, because showCountDown is reached only
                // through readLandlordCardNo, which is called only after loadBuildLandlord stores
                // the numbers.
                String[] phoneNos = mScanApply.getCheckPhoneNos();
                String landlordNo = cardInfo.getBindPhoneNo();

                // A card with no bound phone number gets the same prompt as a card that does not
                // match. If the list holds two numbers and the card is bound to the second, the
                // loop returns true.
                if(TextUtils.isEmpty(landlordNo))
                {
                    mActivity.showToastDialog("请刷房东的门禁卡！");
                    return false;
                }

                for(String phoneNo:phoneNos)
                {
                    if(landlordNo.equals(phoneNo))
                    {
                        return true;
                    }
                }
                mActivity.showToastDialog("请刷房东的门禁卡！");
                return false;
            }

            @Override
            protected void onDismissed(int resultCode, IntentData resultData)
            {
                super.onDismissed(resultCode, resultData);

                // Only an OK result continues; a cancel leaves the chain without calling the
                // finish listener.
                if(resultCode == Activity.RESULT_OK)
                {
                    openRenterAuthor();
                }
            }
        }.setTitle("等待房东刷卡").show();
    }

    /**
     * Lists the phone numbers of landlords whose managed scope covers this server and building,
     * stores them as the numbers a swipe may match, then moves on.
     */
    private void loadBuildLandlord()
    {
        mActivity.showProgressDialog("正在查询房东信息...");
        String guid = this.mScanApply.getServerId();
        FormatBuilder msgText = new FormatBuilder("SELECT U.strPhoneNO PNo FROM LandlordManageScope L");
        msgText.append( "  JOIN UserInfo U ON L.LandlordID = U.[index]");
        msgText.append( "  WHERE U.strPhoneNO IS NOT NULL AND U.strPhoneNO <> ''");
        msgText.append(  "    AND L.LowLayerServiceGuid = '%s'", guid);
        // Rows with BuildingID 0 match any building, so for building 12 both the scope rows for 12
        // and those for 0 come back. Null or empty phone numbers are filtered out so each stored
        // entry can match a card.
        msgText.append( "    AND (L.BuildingID = %d OR L.BuildingID = 0)", this.mScanApply.getBuildId());
        MAMsg0x00000011 msg0x00000011 = new MAMsg0x00000011(1, msgText.toString())
        {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag)
            {
                if(backBag.isError())
                {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("查询房东信息失败，%s！", backBag.getResultDescribe(mScanApply.getServerId()));
                }
                else
                {
                    DataTable dtbResult = (DataTable)backBag.getValue(1);
                    int rowCount = dtbResult.count();
                    if(rowCount <= 0)
                    {
                        mActivity.closeProgressDialog();
                        mActivity.showToastDialog("未查询到房东信息，请稍后再试！");
                    }
                    else
                    {
                        // Duplicate numbers are kept as they are; isValidCard returns on the first
                        // match either way.
                        String[] phoneNos = new String[rowCount];
                        for(int i = 0; i < rowCount; i++)
                        {
                            phoneNos[i] = dtbResult.getRow(i).get("PNo");
                        }
                        mScanApply.setCheckPhoneNos(phoneNos);
                        readLandlordCardNo();
                    }
                }
                return true;
            }
        };
        ConnectHelper.sendMessage(msg0x00000011);
    }

    /**
     * Sends the server id, the building id and true before the swipe dialog; only on success does
     * the swipe dialog open, on the UI thread.
     */
    private void readLandlordCardNo()
    {
        mActivity.showProgressDialog("正在设置开卡状态...");
        MAMsg0x0000000A msg0x0000000A = new MAMsg0x0000000A(this.mScanApply.getServerId()
                , this.mScanApply.getBuildId(), true)
        {
            @Override
            public boolean onCallbackByMsg(MessageBag backBag)
            {
                if(backBag.isError())
                {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("开卡状态设置失败，%s！", backBag.getResultDescribe(mScanApply.getServerId()));
                }
                else
                {
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                showCountDown();
                            }
                            catch (Exception e)
                            {
                                L.e("ScanBuildCode.showCountDown", e);
                            }
                        }
                    });
                }
                return true;
            }
        };
        ConnectHelper.sendMessage(msg0x0000000A);
    }

    /**
     * Collects the low-level people ids of the apply's temporary cards and removes them through
     * logoff. Only after all removals succeed does it send the access grant built from the apply
     * and the account details.
     */
    private void openRenterAuthor()
    {
        mActivity.showProgressDialog("正在开通临时门禁权限...");
        List<Integer> lowPeopleIds = new ArrayList<Integer>();
        for (CardInfo cardInfo : this.mScanApply.getCardList())
        {
            if(cardInfo.isTemporary())
            {
                lowPeopleIds.add(cardInfo.getLowPeopleId());
            }
        }
        // logoff consumes the list; an empty list finishes at once with a null error.
        logoff(this.mScanApply.getServerId(), lowPeopleIds, new ILogoffFinish()
        {
            @Override
            public void onFinish(String strError)
            {
                if(!TextUtils.isEmpty(strError))
                {
                    mActivity.closeProgressDialog();
                    mActivity.showToastDialog("开通临时门禁权限失败，%s！", strError);
                    return;
                }
                // The account object gets the landlord number before AuthorByRenter is built from
                // it together with the apply.
                AccountDetailInfo mRenter = ConnectHelper.getDetailAccount();
                mRenter.setLandlordPhoneNo(mScanApply.getLandlordId());
                AuthorByRenter mAuthor = AuthorByRenter.createFromApply(mScanApply, mRenter);
                MAMsg0x00000049 msg0x00000049 = new MAMsg0x00000049(mAuthor)
                {
                    @Override
                    public boolean onCallbackByMsg(MessageBag backBag)
                    {
                        mActivity.closeProgressDialog();
                        if(backBag.isError())
                        {
                            mActivity.showToastDialog("开通临时门禁权限失败，%s！", backBag.getResultDescribe(mScanApply.getServerId()));
                        }
                        else
                        {
                            mActivity.showToastDialog("已成功开通临时门禁权限！");
                            // The application is sent only after the grant succeeds; a failed
                            // grant ends the chain with a toast.
                            sendOpenAccountApply();
                        }
                        return true;
                    }
                };
                ConnectHelper.sendMessage(msg0x00000049);
            }
        });
    }

    /**
     * Removes the ids one at a time: it takes the head, sends one message and recurses from that
     * message's callback, so the messages never overlap. With [5, 7] it sends 5, then 7, then
     * calls onFinish(null); if 5 fails, onFinish gets its error and 7 is never sent.
     */
    private void logoff(final String guid, final List<Integer> lowPeopleIds, final ILogoffFinish mFinish)
    {
        if(lowPeopleIds.size() <= 0)
        {
            mFinish.onFinish(null);
        }
        else
        {
            // The list is changed in place, so after the call it no longer holds the ids passed
            // in.
            int lowPeopleId = lowPeopleIds.get(0);
            lowPeopleIds.remove(0);
            mActivity.showProgressDialog("正在注销临时人员...");
            MAMsg0x00000024 mMessage = new MAMsg0x00000024(guid, lowPeopleId, "")
            {
                @Override
                public boolean onCallbackByMsg(MessageBag backBag)
                {
                    if(backBag.isError())
                    {
                        mFinish.onFinish(backBag.getResultDescribe(guid));
                    }
                    else
                    {
                        logoff(guid, lowPeopleIds, mFinish);
                    }
                    return true;
                }
            };
            ConnectHelper.sendMessage(mMessage);
        }
    }

    /**
     * Names the reviewer the data goes to, then resends an apply that already has an id or files a
     * new one, and finishes the chain on success.
     */
    private void sendOpenAccountApply()
    {
        try {
            String perType = "房东";
            // Bit 8 switches the label, so a type with both bits set, such as 10, uses the second
            // label.
            if ((this.mScanApply.getLandlordType() & 8) == 8)
            {
                perType = "协管员";
            }
            mActivity.showProgressDialog("正在向%s发送资料...", perType);
            // An id above 0 means the apply already exists, and it goes through MAMsg0x00000041
            // with 1. Otherwise MAMsg0x0000000C gets the landlord, server, building, house, expiry
            // and extend data, with 0L between expiry and extend data.
            if (this.mScanApply.getId() > 0)
            {
                MAMsg0x00000041 msg0x00000041 = new MAMsg0x00000041(this.mScanApply, 1)
                {
                    private String mPerType;

                    // perType is reassigned above, so it is not effectively final and an anonymous
                    // class cannot capture it. init passes it in and returns this so the call
                    // chains straight after construction.
                    public MAMsg0x00000041 init(String strPerType)
                    {
                        mPerType = strPerType;
                        return this;
                    }

                    @Override
                    public boolean onCallbackByMsg(MessageBag backBag)
                    {
                        mActivity.closeProgressDialog();
                        if (backBag.isError())
                        {
                            mActivity.showToastDialog("资料发送失败，%s！", backBag.getResultDescribe(mScanApply.getServerId()));
                        }
                        else
                        {
                            mActivity.showToastDialog("资料已发送给%s，请耐心等待%s审核！", mPerType, mPerType);
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onScanFinish(true);
                                }
                            });
                        }
                        return true;
                    }
                }.init(perType);
                ConnectHelper.sendMessage(msg0x00000041);
            }
            else
            {
                MAMsg0x0000000C msg0x0000000C = new MAMsg0x0000000C(this.mScanApply.getLandlordId(), this.mScanApply.getServerId()
                        , this.mScanApply.getBuildId(), this.mScanApply.getHouseId()
                        , this.mScanApply.getExpiredTime(), 0L, this.mScanApply.getExtendData())
                {
                    private String mPerType;

                    public MAMsg0x0000000C init(String strPerType)
                    {
                        mPerType = strPerType;
                        return this;
                    }

                    @Override
                    public boolean onCallbackByMsg(MessageBag backBag)
                    {
                        mActivity.closeProgressDialog();
                        if (backBag.isError())
                        {
                            mActivity.showToastDialog("资料发送失败，%s！", backBag.getResultDescribe(mScanApply.getServerId()));
                        }
                        else
                        {
                            mActivity.showToastDialog("资料已发送给%s，请耐心等待%s审核！", mPerType, mPerType);
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    onScanFinish(true);
                                }
                            });
                        }
                        return true;
                    }
                }.init(perType);
                ConnectHelper.sendMessage(msg0x0000000C);
            }
        }
        catch (Exception e)
        {
            L.e("ScanBuildCode.sendOpenAccountApply", e);
        }
    }

    /**
     * Accepts a type with bit 8 or bit 2 set. For example, 10 passes at the first test, 3 gives 3
     * & 2 = 2 and passes, and 1 fails both.
     */
    private boolean isLandlordOrAssist(int nType)
    {
        if(8 == (nType & 8))
        {
            return true;
        }
        return (2 == (nType & 2));
    }

    /**
     * On success it closes whichever bind dialogs are still referenced, then reports the result to
     * the listener if one is set. In this class it is called only with true.
     */
    private void onScanFinish(boolean isWin)
    {
        if(isWin)
        {
            if(this.mAcDialog != null)
            {
                // RESULT_CANCELED is set before dismiss so the dialog's onDismissed skips its OK
                // branch and does not start another step.
                this.mAcDialog.setResultCode(Activity.RESULT_CANCELED);
                this.mAcDialog.dismiss();
            }
            if(this.mShDialog != null)
            {
                this.mShDialog.setResultCode(Activity.RESULT_CANCELED);
                this.mShDialog.dismiss();
            }
        }
        if(this.mScanFinish != null)
        {
            this.mScanFinish.onFinish(isWin);
        }
    }

    /**
     * Callback for logoff; a null or empty error means every removal succeeded.
     */
    private interface ILogoffFinish
    {
        void onFinish(String strError);
    }

    /**
     * Listener for the caller: onFinish reports the end of a successful chain, and
     * onUserInfoChanged fires after the profile edit returns OK.
     */
    public interface IScanQrCodeFinish
    {
        void onFinish(boolean isWin);
        void onUserInfoChanged();
    }
}
