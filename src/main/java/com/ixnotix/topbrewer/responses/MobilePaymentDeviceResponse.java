/*
 * Carries mobile payment settings read as optional top-level elements: a merchant id, a domain, a
 * first-free count and a reward count.
 */
package com.ixnotix.topbrewer.responses;

import org.simpleframework.xml.Element;

public class MobilePaymentDeviceResponse extends DeviceResponse {

	private static final long serialVersionUID = 9039907624728709117L;

	/**
	 * The merchant id comes from an element literally named 1.
	 */
	@Element(name = "1", required = false)
	private String _merchantID;

	@Element(name = "domain", required = false)
	private String _domain;

	/**
	 * Optional int elements that are absent leave their fields at 0.
	 */
	@Element(name = "FirstFree", required = false)
	private int _firstIsFree;

	@Element(name = "reward", required = false)
	private int _reward;

	public MobilePaymentDeviceResponse() {
		super();
	}

	public String getMerchantID() {
		return _merchantID;
	}

	public void setMerchantID(String merchantID) {
		_merchantID = merchantID;
	}

	public String getDomain() {
		return _domain;
	}

	public void setDomain(String domain) {
		_domain = domain;
	}

	public int getFirstIsFreeCount() {
		return _firstIsFree;
	}

	public void setFirstIsFreeCount(int firstIsFree) {
		_firstIsFree = firstIsFree;
	}

	/**
	 * Both reward accessors are deprecated but still read and write the reward field.
	 */
	@Deprecated
	public int getRewardRedeemCount() {
		return _reward;
	}

	@Deprecated
	public void setRewardRedeemCount(int reward) {
		_reward = reward;
	}
}
