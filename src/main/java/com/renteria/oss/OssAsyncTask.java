/*
 * Bridges an OCR request sent through ConnectHelper to an Android AsyncTask whose result reaches
 * overridable hooks. execute sends the requests, and the reply callback starts the inner task with
 * the response, or with nothing. mError is shared between that callback and onPostExecute, and it
 * decides whether onPostExecute or onPostError runs. An AsyncTask can execute only once, so each
 * instance supports a single execute call.
 */
package com.renteria.oss;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.renteria.communication.ConnectHelper;
import com.renteria.communication.MessageBag;
import com.renteria.communication.message.OssOCRRequest;
import com.renteria.communication.message.OssResponse;
import com.renteria.communication.phone.OSS_Action_RQ;

public abstract class OssAsyncTask<Result>
{
	private String mError;
	private AsyncTask<OssResponse, Void, Result> mTask = new AsyncTask<OssResponse, Void, Result>()
	{
		@Override
		protected Result doInBackground(OssResponse... params)
		{
			if (params == null || params.length == 0)
				return null;
			return OssAsyncTask.this.doInBackground(params[0]);
		}

		@Override
		protected void onCancelled()
		{
			OssAsyncTask.this.onCancelled();
		}

		@Override
		protected void onPostExecute(Result result)
		{
			if (TextUtils.isEmpty(mError))
				OssAsyncTask.this.onPostExecute(result);
			else
				OssAsyncTask.this.onPostError(mError);
		}
	};

	public void execute(OssOCRRequest... params)
	{
		if (params != null && params.length > 0)
		{
			ConnectHelper.sendMessage(new OSS_Action_RQ(params)
			{
				@Override
				public boolean onCallbackByMsg(MessageBag backBag)
				{
					if (backBag.isError())
					{
						mError = backBag.getResultDescribe();
						// mError is set before execute, so the inner task gets no response and
						// returns null, and its onPostExecute then routes to onPostError. An empty
						// description would instead reach onPostExecute(null).
						mTask.execute();
					}
					else
					{
						OssResponse param = (OssResponse) backBag.getValue(1);

						if (param == null)
							mTask.execute();
						else
							mTask.execute(param);
					}

					return true;
				}
			});
		}
		else
			mTask.execute();
	}

	protected abstract Result doInBackground(OssResponse param);

	protected void onPostExecute(Result result)
	{

	}

	protected void onCancelled()
	{

	}

	protected void onPostError(String error)
	{

	}
}
