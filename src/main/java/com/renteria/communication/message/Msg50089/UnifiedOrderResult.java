package com.renteria.communication.message.Msg50089;

/**
 * The unified order result (JSON) of a requeried purchase, read with Gson; only the trade state is
 * used.
 */
public class UnifiedOrderResult {
    //交易状态：SUCCESS 为支付成功
    private String trade_state;

    public String getTrade_state() {
        return trade_state;
    }
}
