/*
 * Mutable record passed between the card-opening dialogs: location, personal details, notification
 * phone, and at most one main card and one attached card. setIdNo derives Sex and Birthday from
 * the ID number, and both card setters update the main card's state depending on whether an
 * attached card is present. The list, lookup and presence helpers read the two card fields
 * directly.
 */
package com.renteria.view.card_v2;

import android.text.TextUtils;

import com.renteria.communication.message.CardInfo;
import com.renteria.unit.IdCardNoHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @Description: 开卡转移信息保存实体
 */
public class OpenCardInfo {
    public String ServerId;
    public int BuildId;
    public String BuildName;
    public int HouseId;
    public String Name; //姓名
    public String IdImage;//身份证图片连串
    public String Address; //地址
    public Date Birthday; //生日
    public int Sex; //性别
    public String Portrait; //头像图片连串
    public String Account; //账号
    public Date ExpireTime;//过期时间
    public boolean NeedPayment; //是否需要支付
    /**
     * Filled from the building config reply in OpenCardFromLandlord_2.
     */
    private boolean isAnyMainCard;
    private String mIdCardNo;
    public String mNotifyPhoneNo;//通知界面输入的电话号码
    private CardInfo mMainCard;//主卡
    private CardInfo mAttachCard;//附属卡

    /**
     * 配置信息是否任意主卡可开
     */
    public boolean isAnyMainCard() {
        return isAnyMainCard;
    }

    /**
     * 配置信息是否任意主卡可开
     */
    public void setAnyMainCard(boolean anyMainCard) {
        isAnyMainCard = anyMainCard;
    }

    /**
     * 获取身份证号
     */
    public String getIdNo() {
        return mIdCardNo;
    }

    /**
     * 设置身份证号，并据此解析性别和生日
     */
    public OpenCardInfo setIdNo(String idNo) {
        mIdCardNo = idNo;
        // Both fields are overwritten on every call; a number that fails verification gives Sex 3
        // and Birthday the current time.
        if (IdCardNoHelper.verify(idNo)) {
            this.Sex = IdCardNoHelper.getSex(idNo);
            this.Birthday = IdCardNoHelper.getBirthday(idNo);
        } else {
            this.Sex = 3;
            this.Birthday = new Date();
        }
        return this;
    }

    /**
     * 获取主卡
     */
    public CardInfo getMainCard() {
        return mMainCard;
    }

    /**
     * 设置主卡，并更新主卡状态
     */
    public void setMainCard(CardInfo card) {
        mMainCard = card;

        //获取可用状态：
        if(mAttachCard != null){
            if(mMainCard != null && mMainCard.getCardType() == 3){
                mMainCard.setState(7);
            }
        }else{
            if(mMainCard != null){
                mMainCard.setState(6);
            }
        }
    }

    /**
     * 检测主卡是否存在
     */
    public boolean hasMainCard() {
        return mMainCard != null;
    }

    /**
     * 获取附卡
     */
    public CardInfo getAttachCard() {
        return mAttachCard;
    }

    /**
     * 设置附卡，并更新主卡状态
     */
    public void setAttachCard(CardInfo card) {
        mAttachCard = card;
        //获取可用状态：
        if(mAttachCard != null){
            if(mMainCard != null && mMainCard.getCardType() == 3){
                mMainCard.setState(7);
            }
        }else{
            if(mMainCard != null){
                mMainCard.setState(6);
            }
        }
    }

    /**
     * 检测附卡是否存在
     */
    public boolean hasAttachCard() {
        return mAttachCard != null;
    }

    /**
     * 是否存在卡
     */
    public boolean hasCard() {
        return mMainCard != null || mAttachCard != null;
    }

    /**
     * 判断主卡或附卡的卡号是否与给定卡号相同
     * @param cardNo 卡号
     * @return true：相同，false：不相同
     */
    public boolean existCardNo(long cardNo) {
        // A card number matches if either present card has it; with no cards this is always false.
        return (mMainCard != null && mMainCard.getCardNo() == cardNo) ||(mAttachCard != null && mAttachCard.getCardNo() == cardNo);
    }

    /**
     * 判断是否自己新建户的身份证号
     * @param idCardNo 该卡查询出来的身份证-(可能为空、其他户)
     * @return true：相同，false：不相同
     */
    public boolean isSelfIdCardNo(String idCardNo) {
        // An empty or null own ID number never matches, even against an empty value.
        return (!TextUtils.isEmpty(mIdCardNo)) && mIdCardNo.equals(idCardNo);
    }

    /**
     * 获取主附卡列表
     */
    public List<CardInfo> getCardList(){
        // A fresh list is built on each call, with the main card first; it is empty when neither
        // card is set.
        List<CardInfo> cards = new ArrayList<>();
        if(mMainCard != null){
            cards.add(mMainCard);
        }
        if(mAttachCard != null){
            cards.add(mAttachCard);
        }
        return cards;
    }

    /**
     * 获取通知界面输入的电话号码
     */
    public String getNotifyPhoneNo() {
        return mNotifyPhoneNo;
    }

    /**
     * 设置通知界面输入的电话号码
     */
    public OpenCardInfo setNotifyPhoneNo(String notifyPhoneNo) {
        mNotifyPhoneNo = notifyPhoneNo;
        return this;
    }
}
