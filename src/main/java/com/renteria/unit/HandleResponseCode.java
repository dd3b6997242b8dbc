/*
 * Turns a numeric response code into a short Toast for the given Context, using a string resource
 * chosen by the code. Code 0 shows nothing; several codes share one resource; any code without a
 * case shows its raw number. Toast.makeText needs a thread with a Looper, so callers normally run
 * this on the UI thread.
 */
package com.renteria.unit;

import android.content.Context;
import android.widget.Toast;

import com.renteria.R;

public class HandleResponseCode {
    public static void onHandle(Context context, int code) {
        switch (code) {
            // Code 0 is silent, so callers can pass every result code without checking for success
            // first.
            case 0:
                break;
            // Each of these codes has its own server_ resource named after the code.
            case 800002:
                Toast.makeText(context, context.getString(R.string.server_800002), Toast.LENGTH_SHORT).show();
                break;
            case 800003:
                Toast.makeText(context, context.getString(R.string.server_800003), Toast.LENGTH_SHORT).show();
                break;
            case 800004:
                Toast.makeText(context, context.getString(R.string.server_800004), Toast.LENGTH_SHORT).show();
                break;
            case 800005:
                Toast.makeText(context, context.getString(R.string.server_800005), Toast.LENGTH_SHORT).show();
                break;
            case 800006:
                Toast.makeText(context, context.getString(R.string.server_800006), Toast.LENGTH_SHORT).show();
                break;
            // Two codes share one message; 800009 uses the resource named for 871104.
            case 800009:
            case 871104:
                Toast.makeText(context, context.getString(R.string.sdk_87x_871104), Toast.LENGTH_SHORT).show();
                break;
            case 800012:
                Toast.makeText(context, context.getString(R.string.server_800012), Toast.LENGTH_SHORT).show();
                break;
            case 800013:
                Toast.makeText(context, context.getString(R.string.server_800013), Toast.LENGTH_SHORT).show();
                break;
            // 801001 and 802001 both show the message named for 802001.
            case 801001:
            case 802001:
                Toast.makeText(context, context.getString(R.string.server_802001), Toast.LENGTH_SHORT).show();
                break;
            // Three codes from different ranges all show the message named for 801003.
            case 801003:
            case 802002:
            case 898002:
                Toast.makeText(context, context.getString(R.string.server_801003), Toast.LENGTH_SHORT).show();
                break;
            // 801004 and 899004 share the message named for 801004.
            case 801004:
            case 899004:
                Toast.makeText(context, context.getString(R.string.server_801004), Toast.LENGTH_SHORT).show();
                break;
            case 803001:
                Toast.makeText(context, context.getString(R.string.server_803001), Toast.LENGTH_SHORT).show();
                break;
            case 803002:
                Toast.makeText(context, context.getString(R.string.server_803002), Toast.LENGTH_SHORT).show();
                break;
            case 803004:
                Toast.makeText(context, context.getString(R.string.server_803004), Toast.LENGTH_SHORT).show();
                break;
            case 803005:
                Toast.makeText(context, context.getString(R.string.server_803005), Toast.LENGTH_SHORT).show();
                break;
            case 808004:
                Toast.makeText(context, context.getString(R.string.server_808004), Toast.LENGTH_SHORT).show();
                break;
            case 810003:
                Toast.makeText(context, context.getString(R.string.server_810003), Toast.LENGTH_SHORT).show();
                break;
            case 810005:
                Toast.makeText(context, context.getString(R.string.server_810005), Toast.LENGTH_SHORT).show();
                break;
            // 871102 and 871201 share the sdk_87x message named for 871201.
            case 871102:
            case 871201:
                Toast.makeText(context, context.getString(R.string.sdk_87x_871201), Toast.LENGTH_SHORT).show();
                break;
            case 871303:
                Toast.makeText(context, context.getString(R.string.sdk_87x_871303), Toast.LENGTH_SHORT).show();
                break;
            case 871304:
                Toast.makeText(context, context.getString(R.string.sdk_87x_871304), Toast.LENGTH_SHORT).show();
                break;
            case 871305:
                Toast.makeText(context, context.getString(R.string.sdk_87x_871305), Toast.LENGTH_SHORT).show();
                break;
            case 871309:
                Toast.makeText(context, context.getString(R.string.sdk_87x_871309), Toast.LENGTH_SHORT).show();
                break;
            case 871403:
                Toast.makeText(context, context.getString(R.string.sdk_87x_871403), Toast.LENGTH_SHORT).show();
                break;
            case 871404:
                Toast.makeText(context, context.getString(R.string.sdk_87x_871404), Toast.LENGTH_SHORT).show();
                break;
            // 898001 and 899006 reuse the sdk_http_899001 resource, the same text shown for 899001
            // itself.
            case 898001:
            case 899006:
                Toast.makeText(context, context.getString(R.string.sdk_http_899001), Toast.LENGTH_SHORT).show();
                break;
            case 898005:
                Toast.makeText(context, context.getString(R.string.sdk_http_898005), Toast.LENGTH_SHORT).show();
                break;
            case 898006:
                Toast.makeText(context, context.getString(R.string.sdk_http_898006), Toast.LENGTH_SHORT).show();
                break;
            case 898008:
                Toast.makeText(context, context.getString(R.string.sdk_http_898008), Toast.LENGTH_SHORT).show();
                break;
            case 898009:
                Toast.makeText(context, context.getString(R.string.sdk_http_898009), Toast.LENGTH_SHORT).show();
                break;
            case 898010:
                Toast.makeText(context, context.getString(R.string.sdk_http_898010), Toast.LENGTH_SHORT).show();
                break;
            case 898030:
                Toast.makeText(context, context.getString(R.string.sdk_http_898030), Toast.LENGTH_SHORT).show();
                break;
            case 899001:
                Toast.makeText(context, context.getString(R.string.sdk_http_899001), Toast.LENGTH_SHORT).show();
                break;
            // Unlisted codes fall back to an unlocalized text, for example "Response code:
            // 123456".
            default:
                Toast.makeText(context, "Response code: " + code, Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
