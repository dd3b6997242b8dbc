/*
 * A menu dialog that offers two ways to get a photo. A click is logged, then the subclass's
 * take-photo or local-photo hook is called according to the clicked item's id, and then the menu
 * is dismissed. identifyPhoto shows a progress dialog and runs recognition of a photo file on a
 * background task. It hands the result to the callback on the UI thread and then closes the
 * progress dialog.
 */
package com.renteria.view.common;

import android.os.AsyncTask;
import android.view.View;

import com.idcard.IdCardHelper;
import com.idcard.IdCardInfo;
import com.renteria.R;
import com.renteria.unit.MetaDataHelper;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseMaskDialog;
import com.renteria.view.base.DismissView;

/**
 * 图片方式选择菜单
 */

public abstract class PhotoSelectMenu extends BaseMaskDialog
{
    public PhotoSelectMenu(BaseActivity activity)
    {
        super(activity, R.layout.dialog_menu_ocr);

        View mniTakPhoto = findViewById(R.id.mniTakPhoto);
        View mniLocalPhoto = findViewById(R.id.mniLocalPhoto);
        
        mniTakPhoto.setOnClickListener(mOnClick);
        mniLocalPhoto.setOnClickListener(mOnClick);
    }

    /**
     * Field initializers run after the super constructor and before the rest of the constructor
     * body, so mOnClick is already set when the constructor attaches it to both menu items.
     */
    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick()
    {
        @Override
        public void onOneClick(View v)
        {
            saveUseLog("Click", v);
            // An id that matches neither item calls no hook, but the menu is still dismissed
            // below.
            switch (v.getId())
            {
                case R.id.mniTakPhoto:
                    showTakePhoto();
                    break;
                case R.id.mniLocalPhoto:
                    showLocalPhoto();
                    break;
            }

            dismiss();
        }
    };

    protected abstract void showTakePhoto();
    protected abstract void showLocalPhoto();

    /**
     * 识别图片接口
     */
    public interface IIdentifyPhoto
    {
        /**
         * 识别完成
         * @param idCardInfo 识别结果
         */
        void onFinish(IdCardInfo idCardInfo);
    }

    /**
     * 识别图片
     * @param photoPath 图片文件路径
     */
    protected void identifyPhoto(String photoPath, final IIdentifyPhoto callback)
    {
        // The progress dialog is given twice the timeout from MetaDataHelper.getTimeout().
        mActivity.showProgressDialog(MetaDataHelper.getTimeout() * 2, "请稍候,正在识别中...", new Object[0]);
        AsyncTask<String, Void, IdCardInfo> identifyTask = new AsyncTask<String, Void, IdCardInfo>()
        {
            @Override
            protected IdCardInfo doInBackground(String... params)
            {
                // This runs off the UI thread, and params[0] is the photoPath passed to execute
                // below.
                return IdCardHelper.templateRecog(mActivity, params[0]);
            }

            @Override
            protected void onPostExecute(IdCardInfo result)
            {
                // onPostExecute runs on the UI thread, so the callback may update views. The
                // result is passed on exactly as templateRecog returned it, and the progress
                // dialog closes only after the callback returns.
                if(callback != null)
                    callback.onFinish(result);

                mActivity.closeProgressDialog();
            }
        };
        identifyTask.execute(photoPath);
    }
}
