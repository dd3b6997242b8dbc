/*
 * Holds a single option value, extConfig, which Gson reads from and writes to the JSON field
 * "ExtConfig"; the constants are the values tested against it.
 */
package com.renteria.communication.message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 云信息
 * <p/>
 */
public class LowServerConfigInfo {

    /**
     * The values 1, 2 and 4 sit in separate bits, so an extConfig of 6 has both the 2 and 4 bits
     * set and 0 has none.
     */
    public static final int None = 0;
    public static final int RestrictOpenDoorAnyWay = 1;
    /**客户端申报 2*/
    public static final int ClientDeclare = 2;
    /**注册时检查手机号 4*/
    public static final int CheckPhoneNOWhileRegister = 4;

    /**
     * 扩展配置
     */
    @Expose
    @SerializedName("ExtConfig")
    private int extConfig;

    public int getExtConfig() {
        return extConfig;
    }

    public void setExtConfig(int extConfig) {
        this.extConfig = extConfig;
    }

    @Override
    public String toString() {
        return "LowServerConfigInfo{" +
                "extConfig=" + extConfig +
                '}';
    }
}
