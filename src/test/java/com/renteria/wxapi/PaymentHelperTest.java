package com.renteria.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renteria.view.base.BaseActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentHelperTest {

    @Test
    public void aPayRequestComesBackUnpaidThroughWXPayEntryActivity() throws Exception {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        final List<BaseResp> answers = new ArrayList<BaseResp>();
        // The handler only records each response, so the test can check when it is called and how
        // often.
        PaymentHelper.pay(activity, "wx0123456789abcdef", "key", "1900000109", "wx201410272009395522657a690389285100",
                "1414561699", new IWXAPIEventHandler() {
                    @Override
                    public void onReq(BaseReq req) {
                    }

                    @Override
                    public void onResp(BaseResp resp) {
                        answers.add(resp);
                    }
                });

        // The WeChat stand-in starts the app's entry activity as WeChat would.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), intent.getComponent().getClassName());
        // No answer has arrived yet, because the response is delivered only when the entry
        // activity handles the intent.
        assertTrue(answers.isEmpty());

        // Creating the entry activity with the started intent is the step that must pass the
        // answer to the handler given to pay.
        ActivityController<WXPayEntryActivity> entry = Robolectric.buildActivity(WXPayEntryActivity.class, intent).create();
        assertEquals(1, answers.size());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, answers.get(0).errCode);
        assertTrue(entry.get().isFinishing());
    }

    @Test
    public void getErrorDesTellsAFailedOrderFromAGoodOne() throws Exception {
        // Both codes SUCCESS gives null. A failed return_code gives return_msg. A failed
        // result_code gives err_code_des, or err_code when no description is present.
        assertNull(PaymentHelper.getErrorDes(new JSONObject("{return_code:'SUCCESS',result_code:'SUCCESS',prepay_id:'wx1'}")));
        assertEquals("签名错误", PaymentHelper.getErrorDes(new JSONObject("{return_code:'FAIL',return_msg:'签名错误'}")));
        assertEquals("该订单已支付", PaymentHelper.getErrorDes(
                new JSONObject("{return_code:'SUCCESS',result_code:'FAIL',err_code:'ORDERPAID',err_code_des:'该订单已支付'}")));
        assertEquals("ORDERPAID", PaymentHelper.getErrorDes(
                new JSONObject("{return_code:'SUCCESS',result_code:'FAIL',err_code:'ORDERPAID'}")));
    }
}
