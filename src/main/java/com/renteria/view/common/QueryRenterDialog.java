/*
 * A dialog for entering search criteria for a resident: name and phone edit fields, plus floor and
 * room fields driven by HouseSelectHelper. The query button sets RESULT_OK and dismisses, after
 * which the caller reads the getters. Each call to show starts a new thread that reloads the floor
 * and room data for the building given to the constructor.
 */
package com.renteria.view.common;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.communication.message.AreaInfo;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

/**
 * 查询住户窗口
 */

public class QueryRenterDialog extends BaseTitleDialog
{
    private EditText mEdtName;
    private EditText mEdtPhone;
    private HouseSelectHelper mHouseHelper;
    private AreaInfo mBuildInfo;

    /**
     * The floor and house getters delegate to the helper. The name and phone getters return an
     * empty string when their edit field was not found.
     */
    public int getFloor() { return mHouseHelper.getFloorId(); }
    public int getHouseId() { return mHouseHelper.getHouseId(); }
    public String getUserName() { return mEdtName == null ? "" : mEdtName.getText().toString(); }
    public String getPhoneNo() { return mEdtPhone == null ? "" : mEdtPhone.getText().toString(); }

    public QueryRenterDialog(BaseActivity activity, AreaInfo buildInfo)
    {
        super(activity, R.layout.dialog_query_renter);
        mBuildInfo = buildInfo;

        mEdtName = (EditText) findViewById(R.id.edtName);
        mEdtPhone = (EditText) findViewById(R.id.edtPhoneNo);
        TextView edtFloor = (TextView) findViewById(R.id.edtFloor);
        TextView edtRoom = (TextView) findViewById(R.id.edtRoom);
        View btnQuery = findViewById(R.id.btnQuery);

        btnQuery.setOnClickListener(new DismissView.OnOneClick()
        {
            @Override
            public void onOneClick(View v)
            {
                saveUseLog("Click", v);
                // The result code is set before dismiss(), so only the query button marks the
                // result as RESULT_OK.
                setResultCode(Activity.RESULT_OK);
                dismiss();
            }
        });

        // The helper is created after the floor and room views are looked up, because it receives
        // them.
        mHouseHelper = new HouseSelectHelper(mActivity, edtFloor, edtRoom, true);
    }

    @Override
    public void show()
    {
        super.show();

        // Every call to show starts another thread, so repeated shows can run reloads at the same
        // time. A null buildInfo makes the reload call throw, and that exception is caught and
        // only logged, like any other failure.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mHouseHelper.reload(mBuildInfo.getServerId(), mBuildInfo.getId(), mBuildInfo.getFloorCount());
                }
                catch (Exception e)
                {
                    L.e("QueryRenterDialog.show", e);
                }
            }
        }).start();
    }
}
