/*
 * Defines a fixed 32-byte message header and its two lookup tables. fill parses the header from a
 * ByteBuffer and checks a constant marker word first; toBytes writes the same eight fields back in
 * the same order. getBodyType maps a numeric body id to the class that represents that body, or to
 * null. getDescribe maps a numeric result code to a Chinese user-facing message, and
 * getResultDescribe calls it with this header's own code. The field values are held by MessageHead
 * and reached only through its getters and setters, so a header filled from bytes can be described
 * or serialised again without further setup.
 */
package com.renteria.communication.phone;

import com.expand.util.SystemMethod;
import com.renteria.communication.MessageHead;
import com.renteria.serialize.SerializeHelper;
import com.renteria.unit.LowServiceHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * Header layout, in both fill and toBytes: the FIX_HEAD marker as an int, version as a float, then
 * loginFlag, order, orderId, id, resultCode and bodySize as six ints, which gives MSG_HEAD_LENGTH
 * = 4 + 4 + 24 = 32 bytes. CHECK_CODE_LENGTH is not part of those 32 bytes. Adding a field means
 * changing that sum, fill and toBytes together; size() follows the constant automatically.
 */
public class MAMessageHead extends MessageHead {

	// 固定头
	public static final int FIX_HEAD = 0x0EFFF555;
	// 校验码长度
	public static final int CHECK_CODE_LENGTH = 4;
	// 固定头+版本+6个整型字段
	public static final int MSG_HEAD_LENGTH = 4 + 4 + 24;

	// 状态码
	public static final int RESULT_CODE_OK = 0x00000000;
	/**
	 * A non-failure code: it is positive and has the high bit clear, unlike the failure codes
	 * below. getDescribe has no case for it, so it reaches the default branch.
	 */
	public static final int RESULT_CODE_DEVICE_MISMATCH_OK = 0x00000001;
	/**
	 * As a signed Java int this is -1. getDescribe handles it in its own case with a retry
	 * message.
	 */
	public static final int RESULT_CODE_TIMEOUT = 0xFFFFFFFF;
	/**
	 * Every failure code from here on has the high bit set, so each one is a negative int. For
	 * example, 0x80000001 is -2147483647. Ordering comparisons such as `code < 0` therefore
	 * separate these failures from the OK codes 0 and 1.
	 */
	public static final int RESULT_CODE_NO_PRIVILEGE = 0x80000001;
	public static final int RESULT_CODE_NO_AVAILABLE_CONNECTION = 0x80000002;
	public static final int RESULT_CODE_PASSWORD_IS_EMPTY = 0x80000003;
	public static final int RESULT_CODE_PASSWORD_ERROR = 0x80000004;
	public static final int RESULT_CODE_DB_ERROR = 0x80000005;
	public static final int RESULT_CODE_OBJECT_NOT_FOUND = 0x80000006;
	public static final int RESULT_CODE_NOT_LOGIN = 0x80000007;
	public static final int RESULT_CODE_UNVALID = 0x80000008;
	public static final int RESULT_CODE_UNSUPPORTED = 0x80000009;
	public static final int RESULT_CODE_SECURITY_CODE_ERROR = 0x8000000A;
	public static final int RESULT_CODE_ACCOUNT_NOT_FOUND = 0x8000000B;
	public static final int RESULT_CODE_SMS_MODULE_ERROR = 0x8000000C;
	public static final int RESULT_CODE_DEVICE_OFFLINE = 0x8000000D;
	public static final int RESULT_CODE_UNKOWN = 0x8000000E;
	public static final int RESULT_CODE_MAXINFO_NOT_OPEN = 0x8000000F;
	public static final int RESULT_CODE_LOW_LAYER_NOT_FOUND = 0x80000010;
	public static final int RESULT_CODE_LOW_LAYER_FAILED = 0x80000011;
	public static final int RESULT_CODE_ACCOUNT_NOT_VERIFIED = 0x80000012;
	public static final int RESULT_CODE_ACCOUNT_ALREADY_EXISTS = 0x80000013;
	/**
	 * A switch needs distinct constant labels, so every code used in getDescribe must keep a
	 * unique value; two labels with the same value stop the class from compiling.
	 */
	public static final int RESULT_CODE_NO_LANDLORD_MAN_SPECIFIED_LOW_LAYER_SERVICE = 0x80000014;
	public static final int RESULT_CODE_DATA_ADAPTER_INVOKE_EXCEPTION = 0x80000015;
	public static final int RESULT_CODE_SERVER_RETURN_FAILED = 0x80000016;
	public static final int RESULT_CODE_PERSON_NOT_FOUND = 0x80000017;
	public static final int RESULT_CODE_DOOR_NOT_FOUND = 0x80000018;
	public static final int RESULT_CODE_NO_CARD = 0x80000019;
	public static final int RESULT_CODE_NO_MANAGE_SCROP = 0x8000001A;
	public static final int RESULT_CODE_MAX_INFO_MANAGE_SERVICE_RETURN_FAILED = 0x8000001B;
	public static final int RESULT_CODE_ACCOUNT_CANCELLED = 0x8000001C;
	public static final int RESULT_CODE_LANDLORD_ACESS_ONLY = 0x8000001D;
	public static final int RESULT_CODE_NOT_IN_MANAGE_SCOPE = 0x8000001E;
	public static final int RESULT_CODE_PERSONNEL_CARD_EXISAT = 0x8000001F;
	public static final int RESULT_CODE_OBJECT_DATA_INVALID = 0x80000020;
	public static final int RESULT_CODE_ROOM_NOT_FOUND = 0x80000021;
	public static final int RESULT_CODE_ENGINEERING_BUILDING_NOT_FOUND = 0x80000022;
	public static final int RESULT_CODE_ATTENTION_UN_SET = 0x80000023;
	public static final int RESULT_CODE_SET_CARD_REQUEST_NOT_FOUND = 0x80000024;
	public static final int RESULT_CODE_SET_CARD_REQUEST_HANDLED = 0x80000025;// 开卡申请已过期
	public static final int RESULT_CODE_SYSTEM_DATA_KEY_NOT_FOUND = 0x80000026;
	public static final int RESULT_CODE_CREATE_ROOM_UNDER_BUILDING_ONLY = 0x80000027;// 只能在楼栋下创建房间
	public static final int RESULT_CODE_UPLOAD_PORTRAIT_FAILED              = 0x80000028; // 上传头像失败
	public static final int RESULT_CODE_EXPENSES_ORDER_NOT_FOUND = 0x80000029;
	public static final int RESULT_CODE_UNIFIED_ORDER_FAILED    = 0x8000002A; // 订单支付失败
	public static final int RESULT_CODE_ORDER_HAS_PAYED = 0x8000002B; // 订单已支付
	public static final int RESULT_CODE_ADD_ROOM_FAILD = 0x8000002C; // 添加房间失败
	public static final int RESULT_CODE_ROOM_NAME_EXISTS = 0x8000002D; // 房间名称已存在
	public static final int RESULT_CODE_OSS_ERROR                            = 0x8000002E; // oss错误
	public static final int RESULT_CODE_COMMAND_NOT_SUPPORT                  = 0x8000002F; // 不支持该命令
	public static final int RESULT_CODE_MSG_PARSING_FAILED                   = 0x80000030; // 消息解析失败
	public static final int RESULT_CODE_ACCOUNT_INFO_APPLY_NOT_FOUND         = 0x80000031; // 没有找到资料修改申请
	public static final int RESULT_CODE_ACTIVATE_CARD_NOT_FOUND              = 0x80000032; // 没有找到激活卡
	public static final int RESULT_CODE_DEVICE_MISMATCH                      = 0x80000033; // 设备码不匹配
	public static final int RESULT_CODE_ACCOUNT_IS_DISABLED                  = 0x80000034; // 禁用账号
	public static final int RESULT_CODE_CHARGE_INFO_STATE_CAN_NOT_PAY        = 0x80000035; // 订单当前状态无法支付
	public static final int RESULT_CODE_ORDER_STATE_CAN_NOT_PAY              = 0x80000036; // 微信订单当前状态无法支付
	public static final int RESULT_CODE_GRANT_AUTHOR_FAILED                  = 0x80000037; // 授权失败
	public static final int RESULT_CODE_RESIDUAL_AMOUNT_NOT_ENOUGH           = 0x80000038; // 余额不足
	public static final int RESULT_CODE_COMMODITY_HAS_EXIST                  = 0x80000039; // 商品已存在
	public static final int RESULT_CODE_LOW_SERVICE_CONNECTION_NOT_FOUND     = 0x8000003A;
	public static final int RESULT_CODE_ACCOUNT_NAME_NULL                   = 0x8000003B; //账号名称不能为空
	public static final int RESULT_CODE_RECHARGE_AMOUNT_ERROR               = 0x8000003C; // 重置金额错误
	public static final int RESULT_CODE_BILL_NOT_FOUND						= 0x8000003D; // 账单未找到
	public static final int RESULT_CODE_LSPAY_CONFIG_NOT_FOUND               = 0x8000003E; // 未找到配置
	public static final int RESULT_CODE_COMMODITY_NOT_FOUND                  = 0x8000003F; // 未找到商品
	public static final int RESULT_CODE_COMMODITY_IS_PAYING                  = 0x80000040; // 商品正在支付中
	public static final int RESULT_CODE_RECHARGE_INFO_NOT_FOUND              = 0x80000041; // 充值记录未找到
	public static final int RESULT_CODE_COMMODITY_HAS_NOT_PAYED              = 0x80000042; // 商品未支付完成，请继续支付
	public static final int RESULT_CODE_REFUND_AMOUNT_TOOMUCH                = 0x80000043; // 退款金额大于实际支付金额
	public static final int RESULT_CODE_COMMODITY_HAS_REFUND                 = 0x80000044; // 商品已退款
	public static final int RESULT_CODE_EXIST_COMMODITY_NOT_PAYED            = 0x80000045; // 存在未付款商品，请先付款
	public static final int RESULT_CODE_COMMODITY_IS_EXIST                   = 0x80000046; // 商品已存在
	public static final int RESULT_CODE_COMMODITY_CONFLICT                   = 0x80000047; // 商品冲突
	public static final int RESULT_CODE_COMMODITY_IS_PAYED                   = 0x80000048; // 商品已经支付
	public static final int RESULT_CODE_ACCOUNT_IS_EXIST                     = 0x80000049; // 账号已存在
	public static final int RESULT_CODE_CONFIG_NOT_FOUND                     = 0x8000004A; // 配置未找到
	public static final int RESULT_CODE_PERSON_NO_EXISIT                     = 0x8000004B; //人不存在
	public static final int RESULT_CODE_MJDATA_ADAPTER_NOT_IMP               = 0x8000004C;
	public static final int RESULT_CODE_NOT_FOUND_PERSONNEL_TO_BUILDING      = 0x8000004D; // 楼栋下未找到该人员
	/**
	 * From here the sequence continues one step at a time. These codes must remain compile-time
	 * constants (static final with literal values) because getDescribe uses them directly as case
	 * labels.
	 */
	public static final int RESULT_CODE_MODIFY_OBJECT_FAILED                 = 0x8000004E;
	public static final int RESULT_CODE_CONVER_MJOBJECT_FAILED	             = 0x8000004F;
	public static final int RESULT_CODE_COMMUNICATING_TOO_FAST               = 0x80000050; //操作过快
	public static final int RESULT_CODE_QUERY_WEIXIN_ORDER_INFO_FAILED       = 0x80000051; // 查询微信订单信息失败
	public static final int RESULT_CODE_MC_SERVICE_NOT_FUND		             = 0x80000052;
	public static final int RESULT_CODE_NAME_ERROR                           = 0x80000053;
	public static final int RESULT_CODE_OPEN_DOOR_TIMES_OVER_LIMITED         = 0x80000054; // 手机开门次数已用完
	public static final int RESULT_CODE_OPEN_DOOR_LIMITED                    = 0x80000055; // 手机开门功能已被关闭
	public static final int RESULT_CODE_HAS_NOT_EVER_OPEN_DOOR               = 0x80000056;
	public static final int RESULT_CODE_LOW_QUERY_REQUEST_HELPER_NOT_FOUND	 = 0x80000057;
	public static final int RESULT_CODE_EXTEND_VALID_TIME_ERROR              = 0x80000058; // 不支持延期
	public static final int RESULT_CODE_LOW_LAYER_SERVICE_TIMEOUT            = 0x80000059;
	public static final int RESULT_CODE_MAX_INFO_SERVICE_TIMEOUT             = 0x8000005A;// 消息服务超时
	public static final int RESULT_CODE_MAX_CHARGE_SERVICE_TIMEOUT           = 0x8000005B;
	/**
	 * The numbering skips from 0x8000005B to 0x8000005E. No constant holds 0x8000005C or
	 * 0x8000005D, so those values can only reach the default branch of getDescribe, which prints
	 * them in hex.
	 */
	public static final int RESULT_CODE_LOGIN_RESTRICTED                     = 0x8000005E; // 登录被限
	public static final int RESULT_CODE_REGISTER_RESTRICTED                  = 0x8000005F; // 注册被限
	public static final int RESULT_CODE_PAY_TYPE_AND_PLATFORM_DISMATCH       = 0x80000060; // 支付类型和平台不匹配
	public static final int RESULT_CODE_MC_ACCOUNT_NOT_FOUND                 = 0x80000061;
	/**
	 * getDescribe reports this code to the user only as a generic network fault with its own
	 * number in parentheses, not as the comment's wording.
	 */
	public static final int RESULT_CODE_SQL_INJECTION						 = 0x80000062; // SQL注入攻击
	public static final int RESULT_CODE_PARSE_JSON_PARAM_FAILED              = 0x80000063; // 解析Json参数失败
	public static final int RESULT_CODE_GET_MJ_PASSWORD_FAILED               = 0x80000064; // 获取门禁登录密码失败
	public static final int RESULT_CODE_AP_NOT_EXISTS						 = 0x80000065; // 辅助程序不存在
	public static final int RESULT_CODE_SAVE_JSON_PARAM_FAILED               = 0x80000066; // 保存Json参数失败
	public static final int RESULT_CODE_AP_ACTION_NOT_SUPPORT                = 0x80000067;// 不支持的辅助程序动作
	public static final int RESULT_CODE_MSG_PARAM_ERROR                      = 0x80000068;// 消息参数错误
	public static final int RESULT_CODE_SELF_UNBIND_FAILED                   = 0x80000069;
	/**
	 * This is the last constant with the RESULT_CODE_ prefix. The mixed-case constants below carry
	 * on the same sequence from 0x8000006B.
	 */
	public static final int RESULT_CODE_ACCOUNT_HAS_PUSH_OUT                 = 0x8000006A; // 已在别处登录

	/**
	 * This constant and the thirteen after it run from 0x8000006B to 0x80000078 without gaps. Each
	 * of the fourteen has its own case in getDescribe, with text matching its trailing comment.
	 */
	public static final int SelfUnbindIDCardFailed = 0x8000006B;	//身份证自解绑失败

	public static final int RefundOrderTooMuch = 0x8000006C;       //不能一次退款多个订单

	public static final int NotSupportRefundBillType = 0x8000006D;		//不支持的退款订单类型

	public static final int InValidPayerRequest                         = 0x8000006E;       //无效的支付者请求

	public static final int InValidBuyerRequest                         = 0x8000006F;       //无效的购买者请求

	public static final int InValidCommodityRequest                     = 0x80000070;       //无效的商品请求

	public static final int InValidQueryRequest                         = 0x80000071;       //无效的查询请求

	public static final int CantCalcAmount                              = 0x80000072;       //无法计算需要支付的金额

	public static final int InValidPurchaseRequest                      = 0x80000073;       //无效的购买请求

	public static final int CommodityIsBuying       					= 0x80000074;   //商品正在购买

	public static final int LLServiceNotSupportCharge       			= 0x80000075;	//底端服务不支持收费

	public static final int BuyerNoneedPurchase                         = 0x80000076;       //购买者无需要购买

	/**
	 * getDescribe describes this case as an order placed through a public account without an
	 * openID being given.
	 */
	public static final int JSAPIOrderWithoutOpenID = 0x80000077;

	/**
	 * This is the highest code defined. A larger value sent by a peer is shown by getDescribe's
	 * default branch as an unknown error with the code in hex.
	 */
	public static final int BuildingChargeNotEnabled                    = 0x80000078;       //楼栋收费未启用

	/**
	 * Creates a header with every field left to MessageHead. fill, or the setters, must supply the
	 * values before toBytes is useful.
	 */
	public MAMessageHead() {
		super();
	}

	/**
	 * Passes the id straight to MessageHead's constructor. The other header fields stay as
	 * MessageHead leaves them until they are set or filled.
	 */
	public MAMessageHead(int id) {
		super(id);
	}


	/**
	 * Resolves a body id to its class through a flat switch. There is no reflection or registry,
	 * so a new body type is only recognised once a case is added here. The ids pair up by range:
	 * adding 0x00010000 to an id in the 0x0000xxxx block gives its partner, so 0x00000060 maps to
	 * MAX_CheckOut_RQ and 0x00010060 to MAX_CheckOut_RS. The blocks 0x0004xxxx/0x0005xxxx and
	 * 0x0008xxxx/0x0009xxxx pair in the same way.
	 */
	@Override
	public Class<?> getBodyType(int bodyId) {
		Class<?> cls = null;
		switch (bodyId) {
		// Start of the 0x0000xxxx block. Ids are not contiguous: 0x05, 0x18 to 0x1B, 0x1E, 0x2A to
		// 0x30 and others have no case, so they return null.
		case 0x00000001:
			cls = MAMsg0x00000001.class;
			break;
		case 0x00000002:
			cls = MAMsg0x00000002.class;
			break;
		case 0x00000003:
			cls = MAMsg0x00000003.class;
			break;
		case 0x00000004:
			cls = MAMsg0x00000004.class;
			break;
		case 0x00000006:
			cls = MAMsg0x00000006.class;
			break;
		case 0x00000007:
			cls = MAMsg0x00000007.class;
			break;
		case 0x00000008:
			cls = MAMsg0x00000008.class;
			break;
		case 0x00000009:
			cls = MAMsg0x00000009.class;
			break;
		case 0x0000000A:
			cls = MAMsg0x0000000A.class;
			break;
		case 0x0000000B:
			cls = MAMsg0x0000000B.class;
			break;
		case 0x0000000C:
			cls = MAMsg0x0000000C.class;
			break;
		case 0x0000000D:
			cls = MAMsg0x0000000D.class;
			break;
		case 0x0000000E:
			cls = MAMsg0x0000000E.class;
			break;
		case 0x0000000F:
			cls = MAMsg0x0000000F.class;
			break;
		case 0x00000010:
			cls = MAMsg0x00000010.class;
			break;
		case 0x00000011:
			cls = MAMsg0x00000011.class;
			break;
		case 0x00000012:
			cls = MAMsg0x00000012.class;
			break;
		case 0x00000013:
			cls = MAMsg0x00000013.class;
			break;
		case 0x00000014:
			cls = MAMsg0x00000014.class;
			break;
		case 0x00000015:
			cls = MAMsg0x00000015.class;
			break;
		case 0x00000016:
			cls = MAMsg0x00000016.class;
			break;
		case 0x00000017:
			cls = MAMsg0x00000017.class;
			break;
		case 0x0000001C:
			cls = MAMsg0x0000001C.class;
			break;
		case 0x0000001D:
			cls = MAMsg0x0000001D.class;
			break;
		case 0x0000001F:
			cls = MAMsg0x0000001F.class;
			break;
		case 0x00000020:
			cls = MAMsg0x00000020.class;
			break;
		case 0x00000021:
			cls = MAMsg0x00000021.class;
			break;
		case 0x00000022:
			cls = MAMsg0x00000022.class;
			break;
		case 0x00000023:
			cls = MAMsg0x00000023.class;
			break;
		case 0x00000024:
			cls = MAMsg0x00000024.class;
			break;
		case 0x00000025:
			cls = MAMsg0x00000025.class;
			break;
		case 0x00000026:
			cls = MAMsg0x00000026.class;
			break;
		case 0x00000027:
			cls = MAMsg0x00000027.class;
			break;
		case 0x00000028:
			cls = MAMsg0x00000028.class;
			break;
		case 0x00000029:
			cls = MAMsg0x00000029.class;
			break;
		case 0x00000031:
			cls = MAMsg0x00000031.class;
			break;
		case 0x00000032:
			cls = MAMsg0x00000032.class;
			break;
		case 0x00000033:
			cls = MAMsg0x00000033.class;
			break;
		case 0x00000034:
			cls = MAMsg0x00000034.class;
			break;
		case 0x00000035:
			cls = MAMsg0x00000035.class;
			break;
		case 0x00000036:
			cls = MAMsg0x00000036.class;
			break;
		case 0x00000037:
			cls = MAMsg0x00000037.class;
			break;
		case 0x00000038:
			cls = MAMsg0x00000038.class;
			break;
		case 0x00000039:
			cls = MAMsg0x00000039.class;
			break;
		case 0x0000003A:
			cls = MAMsg0x0000003A.class;
			break;
		case 0x0000003B:
			cls = MAMsg0x0000003B.class;
			break;
		case 0x00000040:
			cls = MAMsg0x00000040.class;
			break;
		case 0x00000041:
			cls = MAMsg0x00000041.class;
			break;
		case 0x00000042:
			cls = MAMsg0x00000042.class;
			break;
		case 0x00000043:
			cls = MAMsg0x00000043.class;
			break;
		case 0x00000044:
			cls = MAMsg0x00000044.class;
			break;
		case 0x00000045:
			cls = MAMsg0x00000045.class;
			break;
		case 0x00000046:
			cls = MAMsg0x00000046.class;
			break;
		case 0x00000048:
			cls = MAMsg0x00000048.class;
			break;
		case 0x00000049:
			cls = MAMsg0x00000049.class;
			break;
		case 0x0000004A:
			cls = MAMsg0x0000004A.class;
			break;
		case 0x0000004B:
			cls = MAMsg0x0000004B.class;
			break;
		case 0x0000004C:
			cls = MAMsg0x0000004C.class;
			break;
		case 0x0000004D:
			cls = MAMsg0x0000004D.class;
			break;
		case 0x0000004E:
			cls = MAMsg0x0000004E.class;
			break;
		case 0x0000004F:
			cls = MAMsg0x0000004F.class;
			break;
		case 0x00000050:
			cls = MAMsg0x00000050.class;
			break;
		case 0x00000051:
			cls = MAMsg0x00000051.class;
			break;
		case 0x00000052:
			cls = MAMsg0x00000052.class;
			break;
		case 0x00000053:
			cls = MAMsg0x00000053.class;
			break;
		case 0x00000054:
			cls = MAMsg0x00000054.class;
			break;
		// From this id on, the classes use named types instead of the MAMsg<id> naming. The
		// pairing with 0x0001xxxx still holds, for example 0x00000056 OSS_Action_RQ and 0x00010056
		// OSS_Action_RS.
		case 0x00000056:
			cls = OSS_Action_RQ.class;
			break;
		case 0x00000057:
			cls = MARefreshAuthor_RQ.class;
			break;
		case 0x00000058:
			cls = LOW_Query_RQ.class;
			break;
		case 0x00000059:
			cls = MAX_SetRenterPowerByDoor_RQ.class;
			break;
		case 0x0000005A:
			cls = MAX_QueryRenterPowerByDoor_RQ.class;
			break;
		case 0x0000005C:
			cls = MAX_QueryRenterRoomNo_RQ.class;
			break;
		case 0x0000005E:
			cls = MAMsg0x0000005E.class;
			break;
		case 0x0000005F:
			cls = MAMsg0x0000005F.class;
			break;
		case 0x00000060:
			cls = MAX_CheckOut_RQ.class;
			break;
		// These seven 0x0000F00x ids have no 0x0001F00x partner in this table, so nothing here
		// resolves a paired body for them.
		case 0x0000F001:
			cls = MAMsg0x0000F001.class;
			break;
		case 0x0000F002:
			cls = MAMsg0x0000F002.class;
			break;
		case 0x0000F003:
			cls = MAMsg0x0000F003.class;
			break;
		case 0x0000F004:
			cls = MAMsg0x0000F004.class;
			break;
		case 0x0000F005:
			cls = MAMsg0x0000F005.class;
			break;
		case 0x0000F006:
			cls = MAMsg0x0000F006.class;
			break;
		case 0x0000F007:
			cls = MAMsg0x0000F007.class;
			break;
		// Start of the 0x0001xxxx block. Every case in it mirrors one in the 0x0000xxxx block at
		// the same low 16 bits.
		case 0x00010001:
			cls = MAMsg0x00010001.class;
			break;
		case 0x00010002:
			cls = MAMsg0x00010002.class;
			break;
		case 0x00010003:
			cls = MAMsg0x00010003.class;
			break;
		case 0x00010004:
			cls = MAMsg0x00010004.class;
			break;
		case 0x00010006:
			cls = MAMsg0x00010006.class;
			break;
		case 0x00010007:
			cls = MAMsg0x00010007.class;
			break;
		case 0x00010008:
			cls = MAMsg0x00010008.class;
			break;
		case 0x00010009:
			cls = MAMsg0x00010009.class;
			break;
		case 0x0001000A:
			cls = MAMsg0x0001000A.class;
			break;
		case 0x0001000B:
			cls = MAMsg0x0001000B.class;
			break;
		case 0x0001000C:
			cls = MAMsg0x0001000C.class;
			break;
		case 0x0001000D:
			cls = MAMsg0x0001000D.class;
			break;
		case 0x0001000E:
			cls = MAMsg0x0001000E.class;
			break;
		case 0x0001000F:
			cls = MAMsg0x0001000F.class;
			break;
		case 0x00010010:
			cls = MAMsg0x00010010.class;
			break;
		case 0x00010011:
			cls = MAMsg0x00010011.class;
			break;
		case 0x00010012:
			cls = MAMsg0x00010012.class;
			break;
		case 0x00010013:
			cls = MAMsg0x00010013.class;
			break;
		case 0x00010014:
			cls = MAMsg0x00010014.class;
			break;
		case 0x00010015:
			cls = MAMsg0x00010015.class;
			break;
		case 0x00010016:
			cls = MAMsg0x00010016.class;
			break;
		case 0x00010017:
			cls = MAMsg0x00010017.class;
			break;
		case 0x0001001C:
			cls = MAMsg0x0001001C.class;
			break;
		case 0x0001001D:
			cls = MAMsg0x0001001D.class;
			break;
		case 0x0001001F:
			cls = MAMsg0x0001001F.class;
			break;
		case 0x00010020:
			cls = MAMsg0x00010020.class;
			break;
		case 0x00010021:
			cls = MAMsg0x00010021.class;
			break;
		case 0x00010022:
			cls = MAMsg0x00010022.class;
			break;
		case 0x00010023:
			cls = MAMsg0x00010023.class;
			break;
		case 0x00010024:
			cls = MAMsg0x00010024.class;
			break;
		case 0x00010025:
			cls = MAMsg0x00010025.class;
			break;
		case 0x00010026:
			cls = MAMsg0x00010026.class;
			break;
		case 0x00010027:
			cls = MAMsg0x00010027.class;
			break;
		case 0x00010028:
			cls = MAMsg0x00010028.class;
			break;
		case 0x00010029:
			cls = MAMsg0x00010029.class;
			break;
		case 0x00010031:
			cls = MAMsg0x00010031.class;
			break;
		case 0x00010032:
			cls = MAMsg0x00010032.class;
			break;
		case 0x00010033:
			cls = MAMsg0x00010033.class;
			break;
		case 0x00010034:
			cls = MAMsg0x00010034.class;
			break;
		case 0x00010035:
			cls = MAMsg0x00010035.class;
			break;
		case 0x00010036:
			cls = MAMsg0x00010036.class;
			break;
		case 0x00010037:
			cls = MAMsg0x00010037.class;
			break;
		case 0x00010038:
			cls = MAMsg0x00010038.class;
			break;
		case 0x00010039:
			cls = MAMsg0x00010039.class;
			break;
		case 0x0001003A:
			cls = MAMsg0x0001003A.class;
			break;
		case 0x0001003B:
			cls = MAMsg0x0001003B.class;
			break;
		case 0x00010040:
			cls = MAMsg0x00010040.class;
			break;
		case 0x00010041:
			cls = MAMsg0x00010041.class;
			break;
		case 0x00010042:
			cls = MAMsg0x00010042.class;
			break;
		case 0x00010043:
			cls = MAMsg0x00010043.class;
			break;
		case 0x00010044:
			cls = MAMsg0x00010044.class;
			break;
		case 0x00010045:
			cls = MAMsg0x00010045.class;
			break;
		case 0x00010046:
			cls = MAMsg0x00010046.class;
			break;
		case 0x00010048:
			cls = MAMsg0x00010048.class;
			break;
		case 0x00010049:
			cls = MAMsg0x00010049.class;
			break;
		case 0x0001004A:
			cls = MAMsg0x0001004A.class;
			break;
		case 0x0001004B:
			cls = MAMsg0x0001004B.class;
			break;
		case 0x0001004C:
			cls = MAMsg0x0001004C.class;
			break;
		case 0x0001004D:
			cls = MAMsg0x0001004D.class;
			break;
		case 0x0001004E:
			cls = MAMsg0x0001004E.class;
			break;
		case 0x0001004F:
			cls = MAMsg0x0001004F.class;
			break;
		case 0x00010050:
			cls = MAMsg0x00010050.class;
			break;
		case 0x00010051:
			cls = MAMsg0x00010051.class;
			break;
		case 0x00010052:
			cls = MAMsg0x00010052.class;
			break;
		case 0x00010053:
			cls = MAMsg0x00010053.class;
			break;
		case 0x00010054:
			cls = MAMsg0x00010054.class;
			break;
		case 0x00010056:
			cls = OSS_Action_RS.class;
			break;
		case 0x00010057:
			cls = MARefreshAuthor_RS.class;
			break;
		case 0x00010058:
			cls = LOW_Query_RS.class;
			break;
		case 0x00010059:
			cls = MAX_SetRenterPowerByDoor_RS.class;
			break;
		case 0x0001005A:
			cls = MAX_QueryRenterPowerByDoor_RS.class;
			break;
		case 0x0001005C:
			cls = MAX_QueryRenterRoomNo_RS.class;
			break;
		case 0x0001005E:
			cls = MAMsg0x0001005E.class;
			break;
		case 0x0001005F:
			cls = MAMsg0x0001005F.class;
			break;
		case 0x00010060:
			cls = MAX_CheckOut_RS.class;
			break;

		// The 0x0004xxxx block pairs with 0x0005xxxx by the same +0x00010000 rule. For example,
		// 0x00040004 EXP_Recharge_RQ pairs with 0x00050004 EXP_Recharge_RS.
		case 0x00040001:
			cls = MAMsg0x00040001.class;
			break;
		case 0x00040002:
			cls = MAMsg0x00040002.class;
			break;
		case 0x00040004:
			cls = EXP_Recharge_RQ.class;
			break;
		case 0x00040007:
			cls = EXP_GetAccountInfo_RQ.class;
			break;
		case 0x0004000B:
			cls = EXP_SetConfig_RQ.class;
			break;
		case 0x0004000C:
			cls = EXP_GetPayItems_RQ.class;
			break;
		case 0x0004000D:
			cls = EXP_GetBillItems_RQ.class;
			break;
		case 0x0004000E:
			cls = EXP_GetBillDetail_RQ.class;
			break;
		case 0x00040010:
			cls = EXP_GetUnpaidItems_RQ.class;
			break;

		// 支付
		case 0x00040088:
			cls = PAY_Recharge_RQ.class;
			break;
		case 0x00040089:
			cls = PAY_QueryMF_RQ.class;
			break;
		case 0x0004008A:
			cls = PAY_GetBill_RQ.class;
			break;
		case 0x0004008B:
			cls = PAY_GetBill_Simple_RQ.class;
			break;
		case 0x0004008C:
			cls = PAY_GetBill_One_RQ.class;
			break;

		// Start of the 0x0005xxxx block, the partners of the 0x0004xxxx cases above, including the
		// PAY_ group from 0x00050088 to 0x0005008C.
		case 0x00050001:
			cls = MAMsg0x00050001.class;
			break;
		case 0x00050002:
			cls = MAMsg0x00050002.class;
			break;
		case 0x00050004:
			cls = EXP_Recharge_RS.class;
			break;
		case 0x00050007:
			cls = EXP_GetAccountInfo_RS.class;
			break;
		case 0x0005000B:
			cls = EXP_SetConfig_RS.class;
			break;
		case 0x0005000C:
			cls = EXP_GetPayItems_RS.class;
			break;
		case 0x0005000D:
			cls = EXP_GetBillItems_RS.class;
			break;
		case 0x0005000E:
			cls = EXP_GetBillDetail_RS.class;
			break;
		case 0x00050010:
			cls = EXP_GetUnpaidItems_RS.class;
			break;

		// 支付
		case 0x00050088:
			cls = PAY_Recharge_RS.class;
			break;
		case 0x00050089:
			cls = PAY_QueryMF_RS.class;
			break;
		case 0x0005008A:
			cls = PAY_GetBill_RS.class;
			break;
		case 0x0005008B:
			cls = PAY_GetBill_Simple_RS.class;
			break;
		case 0x0005008C:
			cls = PAY_GetBill_One_RS.class;
			break;

		// Notification bodies: 0x00080001 and 0x00080002 pair with 0x00090001 and 0x00090002.
		case 0x00080001:
			cls = NTF_Send_RQ.class;
			break;
		case 0x00080002:
			cls = NTF_GetPopup_RQ.class;
			break;
		// Neither 0x0008F001 (NTF_HaveNew_NT) nor 0x0008F002 has a 0x0009xxxx partner here; the
		// first name carries an _NT suffix instead of _RQ.
		case 0x0008F001:
			cls = NTF_HaveNew_NT.class;
			break;
		case 0x0008F002:
			cls = NTF_SetIsRead_RQ.class;
			break;
		case 0x00090001:
			cls = NTF_Send_RS.class;
			break;
		case 0x00090002:
			cls = NTF_GetPopup_RS.class;
			break;
		// Any id without a case, including negative ones, yields null. Callers must check for null
		// before instantiating or deserialising a body.
		default:
			cls = null;
			break;
		}
		return cls;
	}


	/**
	 * Describes this header's own result code, as returned by MessageHead.getResultCode(). The
	 * optional args are passed through unchanged, so args[0], when present, serves as the area key
	 * for the contractor lookups in getDescribe.
	 */
	@Override
	public String getResultDescribe(String... args) {
		return getDescribe(getResultCode(), args);
	}

	/**
	 * Picks a message by switching on resultCode. Only three cases use args: DEVICE_OFFLINE,
	 * LOW_LAYER_NOT_FOUND and LOW_SERVICE_CONNECTION_NOT_FOUND. They read args[0] as an area key,
	 * and all other cases ignore args.
	 */
	@Override
	public String getDescribe(int resultCode, String ... args) {
		// Every branch assigns retDesc, including the default, which is built by String.format.
		// The method therefore never returns this initial null.
		String retDesc = null;
		switch (resultCode) {
		// Many failure codes share the same wording and differ only in the number in parentheses.
		// That number is the only part of the text that tells them apart, so it must stay unique
		// when codes are added.
		case RESULT_CODE_NO_PRIVILEGE:
			retDesc = "没有权限，请联系客服";
			break;
		case RESULT_CODE_NO_AVAILABLE_CONNECTION:
			retDesc = "网络故障(30101)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_PASSWORD_IS_EMPTY:
			retDesc = "密码为空，请输入密码";
			break;
		case RESULT_CODE_PASSWORD_ERROR:
			retDesc = "密码错误，请重新输入密码";
			break;
		case RESULT_CODE_DB_ERROR:
			retDesc = "网络故障(30102)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_OBJECT_NOT_FOUND:
			retDesc = "网络故障(30103)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_NOT_LOGIN:
			retDesc = "没有登录，请重试";
			break;
		case RESULT_CODE_UNVALID:
			retDesc = "网络故障(30202)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_UNSUPPORTED:
			retDesc = "网络故障(30201)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_SECURITY_CODE_ERROR:
			retDesc = "验证码错误，请重新输入验证码";
			break;
		case RESULT_CODE_ACCOUNT_NOT_FOUND:
			retDesc = "帐号不存在，请先注册";
			break;
		case RESULT_CODE_SMS_MODULE_ERROR:
			retDesc = "网络故障(30301)，请稍后再试或联系客服";
			break;
		// The contractor wording applies only when args is non-null, has at least one element, and
		// LowServiceHelper.isContractors accepts args[0]. In every other case, including a call
		// with no args, control falls through to the fixed 30401 message.
		case RESULT_CODE_DEVICE_OFFLINE:
			// 有承包商时提示其联系方式
			if(args != null && args.length > 0) {
				// The same key is passed to getContractorsName and getContractorsPhoneNo, which
				// fill the two %s slots in that order.
				if(LowServiceHelper.isContractors(args[0])) {
					String areaKey = args[0];
					retDesc = String.format("门禁设备网络故障，已掉线。请检查门禁设备网线是否已连接好，或联系【%s】处理 ：%s",
							LowServiceHelper.getContractorsName(areaKey),
							LowServiceHelper.getContractorsPhoneNo(areaKey));
					// This break leaves the whole switch, not just the if, so the fallback
					// assignment below is skipped. Without it, the formatted text would be
					// overwritten by the generic message.
					break;
				}
			}
			// Reached when args is null, empty or not a contractor key.
			retDesc = "网络故障(30401)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_MAXINFO_NOT_OPEN:
			retDesc = "网络故障(30104)，请稍后再试或联系客服";
			break;
		// Same contractor pattern as DEVICE_OFFLINE, but with a server-offline wording. The
		// fallback is 30105.
		case RESULT_CODE_LOW_LAYER_NOT_FOUND:
			if(args != null && args.length > 0) {
				if(LowServiceHelper.isContractors(args[0])) {
					String areaKey = args[0];
					retDesc = String.format("您所在地区服务器故障，已掉线。请及时联系【%s】处理 ：%s",
							LowServiceHelper.getContractorsName(areaKey),
							LowServiceHelper.getContractorsPhoneNo(areaKey));
					// Exits the switch so the contractor text is kept rather than being replaced
					// on the next line.
					break;
				}
			}
			retDesc = "网络故障(30105)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_LOW_LAYER_FAILED:
			retDesc = "网络故障(30203)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_ACCOUNT_NOT_VERIFIED:
			retDesc = "帐号未审核，请联系客服";
			break;
		case RESULT_CODE_ACCOUNT_ALREADY_EXISTS:
			retDesc = "帐号己存在，请更换帐号";
			break;
		case RESULT_CODE_NO_LANDLORD_MAN_SPECIFIED_LOW_LAYER_SERVICE:
			retDesc = "未找到房东，请联系客服";
			break;
		case RESULT_CODE_DATA_ADAPTER_INVOKE_EXCEPTION:
			retDesc = "网络故障(30402)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_SERVER_RETURN_FAILED:
			retDesc = "网络故障(30403)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_PERSON_NOT_FOUND:
			// Messages that ask the user to go back a step, rather than retry, are tied to
			// specific codes such as NO_CARD and ROOM_NOT_FOUND below.
			retDesc = "人员查找失败，请联系客服";
			break;
		case RESULT_CODE_DOOR_NOT_FOUND:
			retDesc = "设备查找失败，请联系客服";
			break;
		case RESULT_CODE_NO_CARD:
			retDesc = "人员没有卡，请返回上一步再试";
			break;
		// These two codes share one message. Either value shows the same out-of-management-scope
		// text, so the user cannot tell them apart.
		case RESULT_CODE_NO_MANAGE_SCROP:
		case RESULT_CODE_NOT_IN_MANAGE_SCOPE:
			retDesc = "该楼栋不在管理范围内，请联系客服";
			break;
		case RESULT_CODE_MAX_INFO_MANAGE_SERVICE_RETURN_FAILED:
			retDesc = "网络故障(30106)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_ACCOUNT_CANCELLED:
			retDesc = "帐号已注销，请更换帐号再试";
			break;
		case RESULT_CODE_LANDLORD_ACESS_ONLY:
			retDesc = "权限不足，如果您是房东，请联系客服";
			break;
		case RESULT_CODE_PERSONNEL_CARD_EXISAT:
			retDesc = "该卡已使用，请换一张卡";
			break;
		case RESULT_CODE_OBJECT_DATA_INVALID:
			retDesc = "网络故障(30204)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_ROOM_NOT_FOUND:
			retDesc = "房间未找到，请返回上一步再试";
			break;
		case RESULT_CODE_ENGINEERING_BUILDING_NOT_FOUND:
			retDesc = "工程楼栋未找到，请返回上一步再试";
			break;
		case RESULT_CODE_ATTENTION_UN_SET:
			retDesc = "帐号关注信息未设置";
			break;
		case RESULT_CODE_SET_CARD_REQUEST_NOT_FOUND:
			retDesc = "开卡申请未找到";
			break;
		// The constant's name suggests the request was handled, but the text shown describes the
		// request as expired. Callers see only this text.
		case RESULT_CODE_SET_CARD_REQUEST_HANDLED:
			retDesc = "租客开卡申请已过期，请返回上一步再试";
			break;
		case RESULT_CODE_SYSTEM_DATA_KEY_NOT_FOUND:
			retDesc = "网络故障(30107)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_CREATE_ROOM_UNDER_BUILDING_ONLY:
			retDesc = "只能在楼栋下创建房间";
			break;
		case RESULT_CODE_UPLOAD_PORTRAIT_FAILED:
			retDesc = "上传头像失败，请重试或联系客服";
			break;
		case RESULT_CODE_EXPENSES_ORDER_NOT_FOUND:
			retDesc = "订单已取消或已被支付，请刷新后再试";
			break;
		case RESULT_CODE_UNIFIED_ORDER_FAILED:
			retDesc = "订单支付失败，请重试或联系客服";
			break;
		case RESULT_CODE_ORDER_HAS_PAYED:
			retDesc = "订单已支付，请刷新后再试";
			break;
		// ADD_ROOM_FAILD has no text of its own and falls into the room-name-exists message, so
		// any room-adding failure is shown to the user as a duplicate name.
		case RESULT_CODE_ADD_ROOM_FAILD:
		case RESULT_CODE_ROOM_NAME_EXISTS:
			retDesc = "房间名称已存在，请换一个名称";
			break;
		case RESULT_CODE_OSS_ERROR:
			retDesc = "网络故障(30108)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_COMMAND_NOT_SUPPORT:
			retDesc = "网络故障(30404)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_MSG_PARSING_FAILED:
			retDesc = "网络故障(30405)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_ACCOUNT_INFO_APPLY_NOT_FOUND:
			retDesc = "没有找到资料修改申请";
			break;
		case RESULT_CODE_ACTIVATE_CARD_NOT_FOUND:
			retDesc = "没有找到激活卡，请联系客服";
			break;
		// DEVICE_MISMATCH (0x80000033) has this binding message; the positive DEVICE_MISMATCH_OK
		// (0x00000001) does not reach this case.
		case RESULT_CODE_DEVICE_MISMATCH:
			retDesc = "为保证账号安全，一个账号只能绑定在一个手机上使用，如需更换手机登录，请联系客服解绑";
			break;
		case RESULT_CODE_ACCOUNT_IS_DISABLED:
			retDesc = "帐号异常，可能之前已被他人使用，请联系客服";
			break;
		case RESULT_CODE_CHARGE_INFO_STATE_CAN_NOT_PAY:
			retDesc = "订单单当前状态无法支付，请联系客服";
			break;
		case RESULT_CODE_ORDER_STATE_CAN_NOT_PAY:
			retDesc = "微信订单单当前状态无法支付，请联系客服";
			break;
		case RESULT_CODE_GRANT_AUTHOR_FAILED:
			retDesc = "授权失败，请联系客服";
			break;
		case RESULT_CODE_RESIDUAL_AMOUNT_NOT_ENOUGH:
			retDesc = "余额不足，请充值";
			break;
		case RESULT_CODE_COMMODITY_HAS_EXIST:
			retDesc = "商品已存在，刷新后再试";
			break;
		// Third use of the contractor pattern. It shares its wording with LOW_LAYER_NOT_FOUND, but
		// its fallback number is 30407.
		case RESULT_CODE_LOW_SERVICE_CONNECTION_NOT_FOUND:
			if(args != null && args.length > 0) {
				if(LowServiceHelper.isContractors(args[0])) {
					String areaKey = args[0];
					retDesc = String.format("您所在地区服务器故障，已掉线。请及时联系【%s】处理 ：%s",
							LowServiceHelper.getContractorsName(areaKey),
							LowServiceHelper.getContractorsPhoneNo(areaKey));
					// Exits the switch, as in the two cases above.
					break;
				}
			}
			retDesc = "网络故障(30407)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_ACCOUNT_NAME_NULL:
			retDesc = "帐号名称不能为空";
			break;
		case RESULT_CODE_RECHARGE_AMOUNT_ERROR:
			retDesc = "重置金额错误，请稍后再试或联系客服";
			break;
		case RESULT_CODE_BILL_NOT_FOUND:
			retDesc = "账单未找到，请稍后再试或联系客服";
			break;
		case RESULT_CODE_LSPAY_CONFIG_NOT_FOUND:
			retDesc = "网络故障(30501)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_COMMODITY_NOT_FOUND:
			retDesc = "商品未找到，请联系客服";
			break;
		case RESULT_CODE_COMMODITY_IS_PAYING:
			retDesc = "商品正在支付中，请稍后再试";
			break;
		case RESULT_CODE_RECHARGE_INFO_NOT_FOUND:
			retDesc = "充值记录未找到，请稍后再试或联系客服";
			break;
		case RESULT_CODE_COMMODITY_HAS_NOT_PAYED:
			retDesc = "商品未支付完成，请继续支付";
			break;
		case RESULT_CODE_REFUND_AMOUNT_TOOMUCH:
			retDesc = "退款金额大于实际支付金额，请刷新后再试";
			break;
		case RESULT_CODE_COMMODITY_HAS_REFUND:
			retDesc = "商品已退款，请刷新后再试";
			break;
		case RESULT_CODE_EXIST_COMMODITY_NOT_PAYED:
			retDesc = "存在未付款商品，请先付款";
			break;
		case RESULT_CODE_COMMODITY_IS_EXIST:
			retDesc = "商品已存在，请刷新后再试";
			break;
		case RESULT_CODE_COMMODITY_CONFLICT:
			retDesc = "商品冲突，请刷新后再试";
			break;
		case RESULT_CODE_COMMODITY_IS_PAYED:
			retDesc = "商品已支付，请刷新后再试";
			break;
		case RESULT_CODE_ACCOUNT_IS_EXIST:
			retDesc = "帐号已存在，请刷新后再试";
			break;
		case RESULT_CODE_CONFIG_NOT_FOUND:
			retDesc = "网络故障(30109)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_PERSON_NO_EXISIT:
			retDesc = "人员不存在，请稍后再试";
			break;
		case RESULT_CODE_MJDATA_ADAPTER_NOT_IMP:
			retDesc = "网络故障(30406)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_NOT_FOUND_PERSONNEL_TO_BUILDING:
			retDesc = "楼栋下未找到该人员，请联系管理员";
			break;
		case RESULT_CODE_MODIFY_OBJECT_FAILED:
			retDesc = "网络故障(30110)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_CONVER_MJOBJECT_FAILED:
			retDesc = "网络故障(30111)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_COMMUNICATING_TOO_FAST:
			retDesc = "您操作过快，请稍后再试";
			break;
		case RESULT_CODE_QUERY_WEIXIN_ORDER_INFO_FAILED:
			retDesc = "查询微信订单信息失败，请联系客服";
			break;
		case RESULT_CODE_MC_SERVICE_NOT_FUND:
			retDesc = "网络故障(30502)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_NAME_ERROR:
			retDesc = "网络故障(30408)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_OPEN_DOOR_TIMES_OVER_LIMITED:
			retDesc = "您今天的手机开门次数已用完，请明天再试";
			break;
		case RESULT_CODE_OPEN_DOOR_LIMITED:
			retDesc = "您的手机开门功能已被房东关闭，请联系房东开启";
			break;
		case RESULT_CODE_HAS_NOT_EVER_OPEN_DOOR:
			retDesc = "操作失败，错误码(30112)";
			break;
		case RESULT_CODE_LOW_QUERY_REQUEST_HELPER_NOT_FOUND:
			retDesc = "网络故障(30409)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_EXTEND_VALID_TIME_ERROR:
			retDesc = "该楼栋不支持延期，请联系客服";
			break;
		case RESULT_CODE_LOW_LAYER_SERVICE_TIMEOUT:
			retDesc = "网络故障(30410)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_MAX_INFO_SERVICE_TIMEOUT:
			retDesc = "网络故障(30113)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_MAX_CHARGE_SERVICE_TIMEOUT:
			retDesc = "网络故障(30503)，请稍后再试或联系客服";
			break;
		// Both restriction codes show the same prompt to download a newer version.
		case RESULT_CODE_LOGIN_RESTRICTED:
		case RESULT_CODE_REGISTER_RESTRICTED:
			retDesc = "该版本已被限制使用，请下载最新版本";
			break;
		case RESULT_CODE_PAY_TYPE_AND_PLATFORM_DISMATCH:
			retDesc = "网络故障(30504)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_MC_ACCOUNT_NOT_FOUND:
			retDesc = "网络故障(30505)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_SQL_INJECTION:
			retDesc = "网络故障(30114)，请稍后再试或联系客服";
			break;
		case RESULT_CODE_PARSE_JSON_PARAM_FAILED:
			retDesc = "解析Json参数失败";
			break;
		case RESULT_CODE_GET_MJ_PASSWORD_FAILED:
			retDesc = "获取门禁登录密码失败";
			break;
		case RESULT_CODE_AP_NOT_EXISTS:
			retDesc = "辅助程序不存在";
			break;
		case RESULT_CODE_SAVE_JSON_PARAM_FAILED:
			retDesc = "保存Json参数失败";
			break;
		case RESULT_CODE_AP_ACTION_NOT_SUPPORT:
			retDesc = "不支持的辅助程序动作";
			break;
		case RESULT_CODE_MSG_PARAM_ERROR:
			retDesc = "消息参数错误";
			break;
		case RESULT_CODE_SELF_UNBIND_FAILED:
			retDesc = "短信验证码不正确";
			break;
		case RESULT_CODE_ACCOUNT_HAS_PUSH_OUT:
			retDesc = "账号已在别处登录";
			break;
		// The fourteen mixed-case constants from here on each map to text that restates their own
		// trailing comments.
		case SelfUnbindIDCardFailed:
			retDesc = "身份证自解绑失败";
			break;
		case RefundOrderTooMuch:
			retDesc = "不能一次退款多个订单";
			break;
		case NotSupportRefundBillType:
			retDesc = "不支持的退款订单类型";
			break;
		case InValidPayerRequest:
			retDesc = "无效支付者请求";
			break;
		case InValidBuyerRequest:
			retDesc = "无效购买者请求";
			break;
		case InValidCommodityRequest:
			retDesc = "无效商品请求";
			break;
		case InValidQueryRequest:
			retDesc = "无效查询请求";
			break;
		case CantCalcAmount:
			retDesc = "无法计算要支付的金额";
			break;
		case InValidPurchaseRequest:
			retDesc = "无效购买请求";
			break;
		case CommodityIsBuying:
			retDesc = "商品正在购买";
			break;
		case LLServiceNotSupportCharge:
			retDesc = "底端服务不支持收费";
			break;
		case BuyerNoneedPurchase:
			retDesc = "购买人无需要购买";
			break;
		case JSAPIOrderWithoutOpenID:
			retDesc = "公众号下单没有指定openID";
			break;
		case BuildingChargeNotEnabled:
			retDesc = "楼栋收费未启用";
			break;
		// RESULT_CODE_TIMEOUT is -1, so it sits among the failure codes here rather than before
		// them. Case order in a switch has no effect on which label matches.
		case RESULT_CODE_TIMEOUT:
			retDesc = "超时，请重试";
			break;
		// Zero is the only code described as success.
		case RESULT_CODE_OK:
			retDesc = "成功";
			break;
		// UNKOWN shares the default branch, so it prints its own value. %X formats a negative int
		// as its unsigned two's-complement hex, so 0x8000000E gives "未知错误(8000000E)" and
		// 0x8000005C gives "未知错误(8000005C)".
		case RESULT_CODE_UNKOWN:
		default:
			retDesc = String.format("未知错误(%X)，请联系客服", resultCode);
			break;
		}
		return retDesc;
	}


	/**
	 * The header length is fixed at MSG_HEAD_LENGTH (32) whatever the body holds. The body's
	 * length travels separately in the bodySize field that fill reads.
	 */
	@Override
	public int size() {
		return MSG_HEAD_LENGTH;
	}

	/**
	 * Reads the 32 header bytes from the buffer's current position using relative gets, so on
	 * success the position has advanced by exactly 32. The buffer's own byte order applies, so
	 * sender and receiver must agree on it. Any failure is reported as a ParseException, with the
	 * position rewound to where it started.
	 */
	@Override
	public void fill(ByteBuffer headBytes) throws ParseException {
		// This start position is saved for the catch block below. Each getInt and getFloat moves
		// the position forward, so a failure partway through would otherwise leave the buffer
		// mid-header.
		int startPos = headBytes.position();
		try {
			// The marker is compared as one whole 32-bit int. Bytes in a different byte order, or
			// a misaligned start, fail this check instead of producing shifted fields.
			int fixHead = headBytes.getInt();	// 固定头
			if(fixHead != FIX_HEAD) {
				// This exception is thrown inside the try, so the catch below also handles it: the
				// position is rewound and the exception rebuilt. With a first int of 0x12345678,
				// the message reads 消息协议头【12345678】与固定协议头【EFFF555】不匹配。, because %X drops the
				// marker's leading zero.
				throw new ParseException(String.format("消息协议头【%X】与固定协议头【%X】不匹配。", fixHead, FIX_HEAD), SystemMethod.getLineNumber());
			}
			// The version is four raw float bytes, and no range or value check is applied to it.
			// Any bit pattern is accepted, including NaN.
			setVersion(headBytes.getFloat());
			// Each setter runs as soon as its value is read. If a later read fails, fields set
			// before the failure keep their new values; only the buffer position is rewound. For
			// example, with 20 bytes remaining, the getInt for id throws BufferUnderflowException
			// after loginFlag, order and orderId have already been updated.
			setLoginFlag(headBytes.getInt());
			setOrder(headBytes.getInt());
			setOrderId(headBytes.getInt());
			setId(headBytes.getInt());
			setResultCode(headBytes.getInt());
			// bodySize is stored as read, with no check against the bytes left in the buffer.
			setBodySize(headBytes.getInt());
		} catch (Exception e) {
			// 解析失败时恢复读取位置
			((Buffer) headBytes).position(startPos);

			// The rewind above calls position through a Buffer cast. This binds the call to
			// Buffer.position(int) rather than ByteBuffer's covariant override, so it resolves on
			// runtimes whose ByteBuffer lacks that override. The rebuilt ParseException keeps the
			// original message and, on the next line, its stack trace, so logs point at the read
			// that failed.
			ParseException error = new ParseException(e.getMessage(), SystemMethod.getLineNumber(e));
			error.setStackTrace(e.getStackTrace());
			// initCause succeeds here because the new ParseException was built without a cause. It
			// receives e's own cause, not e, so for the marker mismatch and a plain buffer
			// underflow the cause is whatever those exceptions carried, possibly null.
			error.initCause(e.getCause());
			throw error;
		}
	}

	/**
	 * Serialises the header as the 32-byte layout, writing the fields in exactly the order fill
	 * reads them. Bytes from toBytes, read back with the same byte order, rebuild the same field
	 * values.
	 */
	@Override
	public byte[] toBytes() {
		// The buffer is sized to MSG_HEAD_LENGTH, so eight puts totalling 32 bytes fill it
		// exactly. A ninth put would overflow.
		ByteBuffer headBytes = SerializeHelper.createBuffer(MSG_HEAD_LENGTH);
		// The marker always comes from the constant, never from a field, so toBytes output always
		// passes fill's marker check.
		headBytes.putInt(FIX_HEAD); 				// 固定头
		// The version is written as a float in the buffer's byte order, mirroring getFloat in
		// fill.
		headBytes.putFloat(getVersion());
		headBytes.putInt(getLoginFlag());
		headBytes.putInt(getOrder());
		headBytes.putInt(getOrderId());
		headBytes.putInt(getId());
		// The result code is written as a raw int. Negative failure codes such as 0xFFFFFFFF go
		// out as their full 32-bit pattern.
		headBytes.putInt(getResultCode());
		headBytes.putInt(getBodySize());
		// array() returns the buffer's backing array itself. It needs an array-backed, writable
		// buffer; for a read-only buffer it throws ReadOnlyBufferException, and for one without an
		// accessible array it throws UnsupportedOperationException.
		return headBytes.array();
	}
}
