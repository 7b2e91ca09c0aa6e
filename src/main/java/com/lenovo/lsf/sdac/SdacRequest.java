/*
 * Holds device and product identifiers for one registration request and turns them into the
 * semicolon-separated payload sent to the server. Some setters assign only non-empty values, so
 * the zero-filled defaults otherwise remain. buildServerData lays out the main payload and can
 * RSA-encrypt it. buildRequest adds the optional second IMEI and IMSI to the plain payload,
 * encrypts the whole and prefixes "02". toString builds a similar layout with a different field
 * set.
 */
package com.lenovo.lsf.sdac;

import android.content.Context;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

/**
 * SDAC请求对象
 */
public class SdacRequest {
	/**
	 * Written directly after productId in the N= segment of both layouts.
	 */
	private String code = "200";
	private String appId;
	private String imei = null; // IMEI
	private String imei2 = null; // IMEI2
	private String imsi2 = null; // IMSI2
	private String imeiAlt = null;
	/**
	 * Zero-filled defaults stay when setSimSerial or setPhone receive null or an empty string.
	 */
	private String simSerial = "00000000000"; // Sim卡的序列号
	private String phone = "0000000000"; // SIM卡的电话号码
	private String version; // SDAC版本
	private String channelCode = "666"; // channelCode
	private String productName = "PLUS";
	private String productId; // 产品的ID
	private String tag;
	private String brand; // 手机品牌
	private String model; // 手机型号
	private String osVersion; // android系统版本号
	private Date date = null;

	private boolean flag = false;
	/**
	 * These defaults have 7, 7 and 11 zeros, matching the truncation widths used when the values
	 * are written out.
	 */
	private String dataCode = "0000000";
	private String logCode = "0000000";
	private String cellCode = "00000000000";
	private String appCode;
	private String outCode;
	/**
	 * Written as M followed by the number; it is 0 when setMode is never called.
	 */
	private int mode;

	private final Context context;

	/**
	 * 构造方法
	 *
	 * @param context
	 */
	public SdacRequest(Context context) {
		this.context = context;
	}

	public void setTag(String tag){
		this.tag =tag;
	}
	public void setBrand(String brand){
		this.brand =brand;
	}
	public void setModel(String model){
		this.model =model;
	}
	public void setOsVersion(String osVersion){
		this.osVersion =osVersion;
	}

	/**
	 * 设置app id
	 *
	 * @param appId
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * 设置product id
	 *
	 * @param productId
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * 设置sdac版本号
	 *
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 获取IMEI号码
	 *
	 * @return
	 */
	public String getImei() {
		return imei;
	}

	/**
	 * 设置IMEI号码
	 *
	 * @param imei
	 */
	public void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * 设置imeiAlt
	 *
	 * @param imei2
	 */
	public void setImeiAlt(String imei2) {
		this.imeiAlt = imei2;
	}

	/**
	 * 如果有效的话设置,SIM卡的序列号
	 *
	 * @param simSerial
	 */
	public void setSimSerial(String simSerial) {
		if (isValid(simSerial)) { // 有效的字符串
			this.simSerial = simSerial;
		}
	}

	/**
	 * 如果有效的话设置,pnum
	 *
	 * @param phone
	 */
	public void setPhone(String phone) {
		if (isValid(phone)) { // pnum有效的字符串
			this.phone = phone;
		}
	}

	public void setImei2(String imei2) {
		this.imei2 = imei2;
	}

	public void setImsi2(String imsi2) {
		this.imsi2 = imsi2;
	}

	/**
	 * 将SdacRequest对象拼接为字符串
	 *
	 * @return
	 */
	@Override
	public String toString() {
		// Starts as N=<channelCode><appId><productId><code>;V<version>;. A null appId or productId
		// appears as the text null, since StringBuffer.append(String) writes that.
		StringBuffer sb = new StringBuffer();
		sb.append('N').append('=').append(channelCode).append(appId)
				.append(productId).append(code).append(';');
		sb.append('V')
				.append(version == null ? "" : version)
				.append(';');
		// The test compares two fixed strings and is false, so only the else branch runs. It
		// writes the segments M, N, I, S, P, D, L, A, O and C, then &I=, &C= and &F=PLUS.
		if ("true".equalsIgnoreCase("false")) {
			sb.append('I')
					.append(imeiAlt == null ? ""
							: imeiAlt).append(';');
			sb.append('P').append(phone == null ? "" : phone);
			sb.append("&I=")
					.append(imeiAlt == null ? ""
							: imeiAlt);
			sb.append("&C=").append(channelCode);
			sb.append("&F=").append("ROW");
		} else {
			sb.append('M').append(mode).append(';');
			sb.append('N')
					.append(imei == null ? "" : imei)
					.append(';');
			sb.append('I')
					.append(imeiAlt == null ? ""
							: imeiAlt).append(';');
			sb.append('S')
					.append(simSerial == null ? ""
							: simSerial).append(';');
			sb.append('P').append(phone == null ? "" : phone)
					.append(';');
			// truncate keeps at most the first 7 characters, so a dataCode of 123456789 is written
			// as D1234567.
			sb.append("D")
					.append(dataCode == null ? ""
							: truncate(dataCode, 0, 7)).append(';');
			sb.append("L")
					.append(logCode == null ? ""
							: truncate(logCode, 0, 7)).append(';');
			sb.append("A")
					.append(appCode == null ? ""
							: truncate(appCode, 0, 9)).append(';');
			sb.append("O")
					.append(outCode == null ? ""
							: truncate(outCode, 0, 9)).append(';');
			sb.append("C")
					.append(cellCode == null ? ""
							: truncate(cellCode, 0, 11));

			// &I= is added only for a non-null imei, while the N segment writes an empty string
			// when imei is null.
			if (imei != null) {
				sb.append("&I=").append(imei);
			}
			sb.append("&C=").append(channelCode);
			sb.append("&F=").append("PLUS");
		}

		return sb.toString();
	}

	public String buildServerData(boolean needEncrypt) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {

		// Overwrites the field, so this call and every later toString() use 600 instead of the
		// default 666.
		this.channelCode="600";
		StringBuffer sb = new StringBuffer();
		// Unlike toString, appId is left out here: N=600<productId><code>;.
		sb.append('N').append('=').append(channelCode).
				append(productId).append(code).append(';');
		String result;
		if ("true".equalsIgnoreCase("false")) {
			sb.append('I')
					.append(imeiAlt == null ? ""
							: imeiAlt).append(';');
			sb.append('P').append(phone == null ? "" : phone);
			sb.append("&I=")
					.append(imeiAlt == null ? ""
							: imeiAlt);
			sb.append("&C=").append(channelCode);
			sb.append("&F=").append("ROW");
			result = sb.toString();
		} else {
			// Only this branch runs, since the test above is false. The order is M, N, I, S, P, V,
			// D, L, C, T, then W with brand;model;osVersion; toString's A and O segments are
			// absent.
			sb.append('M').append(mode).append(';');
			sb.append('N')
					.append(imei == null ? "" : imei)
					.append(';');

			sb.append('I')
					.append(imeiAlt == null ? "" : imeiAlt).append(';');
			sb.append('S')
					.append(simSerial == null ? ""
							: simSerial).append(';');
			sb.append('P').append(phone == null ? "" : phone)
					.append(';');
			sb.append('V')
					.append(version == null ? "" : version)
					.append(';');
			sb.append("D")
					.append(dataCode == null ? ""
							: truncate(dataCode, 0, 7)).append(';');
			sb.append("L")
					.append(logCode == null ? ""
							: truncate(logCode, 0, 7)).append(';');
			sb.append("C")
					.append(cellCode == null ? ""
							: truncate(cellCode, 0, 11)).append(';');
			sb.append("T")
					.append(tag == null ? "" : tag).append(';');
			// A null or empty brand, model or osVersion is replaced by 未知 in the field itself, so
			// the change stays on the object.
			if(brand == null || brand.isEmpty()){
				brand="未知";
			}
			if(model == null || model.isEmpty()){
				model="未知";
			}
			if(osVersion == null || osVersion.isEmpty()){
				osVersion="未知";
			}
			// The W segment has no closing ';', so &I= follows it directly when imei is set.
			sb.append("W").append(brand+";"+model+";"+osVersion);
			if (imei != null) {
				sb.append("&I=").append(imei);
			}
			sb.append("&C=").append(channelCode);
			sb.append("&F=").append("PRC");
			LogDispatcher.log(context, LogLevel.INFO, "sdac", "new server data string: " + sb.toString());
			// buildRequest passes false here and encrypts the extended string once itself.
			if (needEncrypt) {
				result = encrypt(sb.toString());
			}else{
				result = sb.toString();
			}
		}
		return result;
	}

	private String encrypt(String rawStr) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException  {

		// Every call encrypts with the single embedded key string passed to RsaUtil.encrypt.
		return RsaUtil.encrypt("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAJbEBlKfntfqHU3L+Xl1BmzDvPvFu73VlSoidNnjblFI2Jl5w3DTTAhngOvw8/HKCJVDnPnw6Jy5qmFdWLxtRs0CAwEAAQ==", rawStr);
	}

	private static String truncate(String targetStr, int begin, int end) {
		// Cuts only when the string is at least end characters long. With end 7, abcdefgh becomes
		// abcdefg and abc stays abc. begin is 0 at every call here.
		if (targetStr.length() >= end) {
			return targetStr.substring(begin, end);
		}
		return targetStr;
	}

	/**
	 * 返回请求数据
	 *
	 * @return
	 * @throws Exception
	 */
	public String buildRequest() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		// Starts from the unencrypted payload, so the extra parameters are added before the single
		// encryption.
		StringBuffer enContent = new StringBuffer(buildServerData(false));

		if ("false".equalsIgnoreCase("false")) {
			// Each extra parameter is appended only when it is non-null and non-empty; for
			// example, an imei2 of 123 adds &IMEI2=123.
			if (this.imei2 != null && this.imei2.length() > 0) {
				enContent.append("&IMEI2=").append(this.imei2);
			}

			if (this.imsi2 != null && this.imsi2.length() > 0) {
				enContent.append("&IMSI2=").append(this.imsi2);
			}
		}
		// The result is the literal 02 followed by RsaUtil's output for the whole string.
		return "02" + encrypt(enContent.toString());
	}

	/***
	 * 检测参数是否合法
	 * 
	 * @param param
	 *            要检测的参数
	 * @return
	 */
	private boolean isValid(String param) { // 不为空，不为空字符串
		// Rejects only null and the empty string; whitespace counts as valid.
		return param != null && ("".equals(param) == false);
	}

	public int getMode() { // 获取mode
		return mode;
	}

	public void setMode(int mode) { // 设置mode
		this.mode = mode;
	}

	public void setDataCode(String dataCode) { // 有效设置DataCode
		if (isValid(dataCode))
			this.dataCode = dataCode;
	}

	public void setLogCode(String logCode) { // 有效设置LogCode
		if (isValid(logCode)) {
			this.logCode = logCode;
		}
	}

	public void setCellCode(String cellCode) { // 有效设置CellCode
		if (isValid(cellCode)) {
			this.cellCode = cellCode;
		}
	}

	/**
	 * Unlike setDataCode, null or empty values are stored here, and toString then writes an empty
	 * A segment for null.
	 */
	public void setAppCode(String appCode) { // 设置AppCode
		this.appCode = appCode;
	}

	public void setOutCode(String outCode) {
		this.outCode = outCode;
	}
}
