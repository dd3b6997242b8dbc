/*
 * Static helpers that call a SOAP service through ksoap2 to create QR codes and to resolve a
 * WeChat QR URL into building or account data, plus local QR decoding of a bitmap region with
 * ZXing. Every remote call goes through runWebServiceMethod, which builds the request from named
 * properties, posts it and unwraps the response; getSoapObjectProperty then reads single values as
 * strings. Failures the code detects end in a log line and a null return, while IOException and
 * XmlPullParserException from the transport reach the caller.
 */
package com.renteria.view.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.HybridBinarizer;
import com.renteria.qrcode.PlanarYUVLuminanceSource;
import com.renteria.unit.HttpHelper;
import com.renteria.unit.L;
import com.renteria.unit.MetaDataHelper;
import com.renteria.unit.QrCodeHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.ksoap2.transport.ServiceConnectionSE;
import org.xmlpull.v1.XmlPullParserException;

public class WebService {

    private final static String TAG = WebService.class.getSimpleName();

    private static String mNameSpace = "http://tempuri.org";

    private static final int QR_SCENE = 0;

    /**
     * True only when assignableClass is the object's runtime class or a subtype of it; null yields
     * false.
     */
    private static boolean isAssignableFrom(Object object, Class<?> assignableClass) {
        if (object == null) { return false;}
        return object.getClass().isAssignableFrom(assignableClass);
    }

    /**
     * Sends one SOAP 1.1 call in .NET style to the configured URL template formatted with the
     * address, with a 10000 ms timeout and SOAPAction namespace/methodName. It returns null when
     * the body is null, a fault or of another type. If the response holds methodName + "Result"
     * (for GetQRCodeByWeiXinUrl, GetQRCodeByWeiXinUrlResult), that child is returned when it is a
     * SoapObject and null otherwise; without that property, the whole response is returned.
     */
    private static SoapObject runWebServiceMethod(String methodName, PropertyInfo... properties) throws IOException,
            XmlPullParserException {
        SoapObject req = new SoapObject(mNameSpace, methodName);
        for (PropertyInfo propertyInfo : properties) {
            req.addProperty(propertyInfo);
        }
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = req;
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(req);
        SoapObject result = null;
        Object response = null;
        String url = String.format(MetaDataHelper.getWeiXinQrcodeUrl(), MetaDataHelper.getAddress());
        HttpTransport ht = new HttpTransport(url, 10000);
        L.i(TAG, "基本服务设置完毕");
        ht.call(mNameSpace + "/" + methodName, soapEnvelope);
        if ((response = soapEnvelope.bodyIn) == null) {
            L.e(TAG, "调用webservice服务失败，返回null");
        } else if (isAssignableFrom(response, SoapFault.class)) {
            SoapFault fault = (SoapFault) response;
            L.e(TAG, "调用webservice服务失败，%s！", fault.getMessage());
        } else if (isAssignableFrom(response, SoapObject.class)) {
            L.i(TAG, "调用webservice服务成功");
            result = (SoapObject) response;
            String resultPropery = methodName + "Result";
            if (result.hasProperty(resultPropery)) {
                Object subResult = result.getProperty(resultPropery);
                if (subResult != null && isAssignableFrom(subResult, SoapObject.class)) {
                    result = (SoapObject) subResult;
                } else {
                    result = null;
                }
            }
        } else {
            L.e(TAG, "调用webservice服务失败，%s！", response.toString());
        }
        return result;
    }

    private static PropertyInfo createProperty(String name, Object value) {
        PropertyInfo p = new PropertyInfo();
        p.setName(name);
        p.setValue(value);
        return p;
    }

    /**
     * Returns the property's toString(), or null when the object is null, lacks the property or
     * holds null, so callers only need a null test.
     */
    private static String getSoapObjectProperty(SoapObject soapObj, String proName) {
        Object proValue;
        String value = null;
        if (soapObj != null && soapObj.hasProperty(proName)) {
            proValue = soapObj.getProperty(proName);
            if (proValue != null) {
                value = proValue.toString();
            }
        }
        return value;
    }

    /**
     * 根据路院信息、楼宇信息、二维码类型等信息生成病返回二维码图片
     *
     * @param serverId        路院标识
     * @param buildid         楼宇标识
     * @param lanlordAccount   二维码房东账号
     * @return 二维码对应的图片
     */
    public static Bitmap createQrBitmap(String serverId, int buildid, String lanlordAccount) throws IOException, XmlPullParserException {
        Bitmap bitmap = null;
        // The building id travels as doorID, content is empty and type is QR_SCENE.
        PropertyInfo serverIdP = createProperty("serverID", serverId);
        PropertyInfo floorP = createProperty("doorID", buildid);
        PropertyInfo accoutP = createProperty("lanlordAccount", lanlordAccount);
        PropertyInfo contentP = createProperty("content", "");
        PropertyInfo typeP = createProperty("type", QR_SCENE);
        SoapObject soapObj = runWebServiceMethod("CreateQRCodeForAndroid", serverIdP, floorP, accoutP, contentP, typeP);
        String value = getSoapObjectProperty(soapObj, "IsParseTicketOK");
        // Only a present flag that is not "true" in any letter case stops here; a missing
        // IsParseTicketOK lets the Ticket check decide.
        if (value != null && !"TRUE".equals(value.toUpperCase())) {
            L.e(TAG, "创建二维码数据失败：%s！", soapObj);
            return bitmap;
        }

        value = getSoapObjectProperty(soapObj, "Ticket");
        if (TextUtils.isEmpty(value)) {
            L.e(TAG, "创建二维码数据失败：%s！", soapObj);
            return bitmap;
        }

        // The ticket is URL-encoded in UTF-8 and placed in the configured ticket URL template; the
        // image behind it is downloaded and decoded, and BitmapFactory yields null when the stream
        // is not an image.
        String qrcodeTicket = String.format(MetaDataHelper.getWeixinQrcodeTicket(), URLEncoder.encode(value, "UTF-8"));
        L.i(TAG, "解析数据成功，二维码链接为：%s！", qrcodeTicket);
        HttpHelper.StreamInfo streamInfo = HttpHelper.getStream(new URL(qrcodeTicket));
        bitmap = BitmapFactory.decodeStream(streamInfo.getStream());
        streamInfo.close();
        return bitmap;
    }

    /**
     * 根据房东账号生成并返回二维码图片
     *
     * @param lanlordAccount   二维码房东账号
     * @param icon             二维码中间的图标
     * @return 二维码对应的图片
     */
    public static Bitmap createQrBitmap(String lanlordAccount, Bitmap icon) throws IOException, XmlPullParserException,
            WriterException {

        Bitmap bitmap = null;
        // serverID gets a fresh random UUID on each call and doorID is 0, so only the landlord
        // account comes from the caller.
        PropertyInfo serverIdP = createProperty("serverID", UUID.randomUUID().toString());
        PropertyInfo floorP = createProperty("doorID", 0);
        PropertyInfo accoutP = createProperty("lanlordAccount", lanlordAccount);
        PropertyInfo contentP = createProperty("content", "");
        PropertyInfo typeP = createProperty("type", QR_SCENE);
        SoapObject soapObj = runWebServiceMethod("CreateQRCodeForAndroid", serverIdP, floorP, accoutP, contentP, typeP);

        String value = getSoapObjectProperty(soapObj, "IsParseTicketOK");
        if (value != null && !"TRUE".equals(value.toUpperCase())) {
            L.e(TAG, "创建二维码数据失败：%s！", soapObj);
            return bitmap;
        }

        // Unlike the other overload, this reads the Content property and draws the code locally
        // with QrCodeHelper, passing icon along, instead of downloading an image.
        value = getSoapObjectProperty(soapObj, "Content");
        if (TextUtils.isEmpty(value)) {
            L.e(TAG, "创建二维码数据失败：%s！", soapObj);
            return bitmap;
        }
        bitmap = QrCodeHelper.createQrBitmap(value, icon);
        return bitmap;
    }

    /**
     * 向WebService发送请求获取微信二维码url中包含的具体信息
     *
     * @param weiXinUrl 微信二维码图片链接
     * @return 解析的二维码信息URL中包含的信息，如果解析失败则返回null
     */
    public static QrBuildInfo parseWeiXinUrl(String weiXinUrl) throws IOException, XmlPullParserException {

        PropertyInfo p = createProperty("url", weiXinUrl);
        SoapObject result = runWebServiceMethod("GetQRCodeByWeiXinUrl", p);
        QrBuildInfo qrcodeInfo;
        if (result == null) {
            L.e(TAG, "获取二维码数据失败");
            qrcodeInfo = null;
        } else {
            L.i(TAG, "获取二维码数据成功：%s！", result.toString());
            qrcodeInfo = new QrBuildInfo();
            String mServerId = getSoapObjectProperty(result, "ServerID");
            String mBuildId = getSoapObjectProperty(result, "AreaID");
            String mBuildName = getSoapObjectProperty(result, "AreaName");
            String mLanlordAcount = getSoapObjectProperty(result, "LanlordAcount");
            String mFloorCount = getSoapObjectProperty(result, "FloorCount");
            // Only fields present in the response are set; Integer.valueOf throws
            // NumberFormatException on a non-numeric AreaID or FloorCount. Build name and account
            // are set even when null, so callers can use isValid to reject incomplete data.
            if (mServerId != null) {
                qrcodeInfo.setServerId(mServerId);
            }
            if (mBuildId != null) {
                qrcodeInfo.setBuildId(Integer.valueOf(mBuildId));
            }
            qrcodeInfo.setBuildName(mBuildName);
            if (mFloorCount != null) {
                qrcodeInfo.setFloorCount(Integer.valueOf(mFloorCount));
            }
            qrcodeInfo.setLanlordAccount(mLanlordAcount);
        }
        return qrcodeInfo;
    }

    /**
     * 向WebService发送请求获取微信二维码url中包含的具体信息
     *
     * @param weiXinUrl 微信二维码图片链接
     * @return 微信二维码所对应的维护账号
     */
    public static String parseWeiXinUrlByV2(String weiXinUrl) throws IOException, XmlPullParserException {

        // Same call as parseWeiXinUrl, but it keeps only LanlordAcount; null means either no
        // usable result or no such property.
        PropertyInfo p = createProperty("url", weiXinUrl);
        SoapObject result = runWebServiceMethod("GetQRCodeByWeiXinUrl", p);

        String landlordAccount;
        if (result == null) {
            L.e(TAG, "获取二维码数据失败");
            landlordAccount = null;
        } else {
            L.i(TAG, "获取二维码数据成功：%s！", result.toString());
            landlordAccount = getSoapObjectProperty(result, "LanlordAcount");
        }
        return landlordAccount;
    }

    /**
     * 解析二维码图像中的数据
     *
     * @param bitmap     二维码图像
     * @param crop_area  要解析的图像区域
     * @return 二维码图像中包含的数据
     */
    public static String parseQrBitmap(Bitmap bitmap, Rect crop_area) {

        // Restricting the hints to QR_CODE with UTF-8 text keeps the reader from trying other
        // formats.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Collection<BarcodeFormat> decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

        // Fetch the pixel data of the crop area, row by row
        byte[] lPixels = new byte[crop_area.width() * crop_area.height()];
        // The byte cast keeps the lowest 8 bits of each ARGB pixel, its blue channel, as the
        // luminance value. For a 100x50 crop, pixel (left+3, top+2) lands at index 2*100+3 = 203.
        // The crop must lie inside the bitmap, since getPixel throws outside it.
        for (int x = crop_area.left; x < crop_area.right; x++) {
            for (int y = crop_area.top; y < crop_area.bottom; y++) {
                lPixels[(y - crop_area.top) * crop_area.width() + (x - crop_area.left)] = (byte) bitmap.getPixel(x, y);
            }
        }

        // Offsets 0,0 with the crop's full size make the whole copied buffer the scanned region.
        LuminanceSource source = new PlanarYUVLuminanceSource(lPixels, crop_area.width(), crop_area.height(), 0, 0,
                crop_area.width(), crop_area.height());

        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

        String data;
        try {
            MultiFormatReader reader = new MultiFormatReader();
            // A bitmap without a readable QR code raises NotFoundException, which is logged and
            // turned into a null return.
            Result rawResult = reader.decode(binaryBitmap, hints);
            data = rawResult.getText();
        } catch (NotFoundException e) {
            L.e(TAG, e);
            data = null;
        }
        return data;
    }

    /**
     * 可设置超时时间的WebService请求，默认超时10000毫秒
     */
    private static class HttpTransport extends HttpTransportSE {

        /**
         * Read only by getServiceConnection; the one-argument constructor keeps 10000 ms.
         */
        private int mTimeout = 10000;

        public HttpTransport(String url) {
            super(url);
        }

        public HttpTransport(String url, int timeout) {
            super(url);
            mTimeout = timeout;
        }

        @Override
        protected ServiceConnection getServiceConnection() throws IOException {
            // Overriding this hook is how mTimeout reaches the connection; url is the field
            // inherited from the transport.
            ServiceConnectionSE serviceConnection = new ServiceConnectionSE(url, mTimeout);
            return serviceConnection;
        }
    }
}
