/*
 * Holds three strings for one customer row: customerId, companyName and customerP. Each stays null
 * until its setter runs, because the class has no constructor arguments.
 */
package cn.nj.suberbtechoa.model;

/**
 * 客户列表的一行：客户id、公司名称、联系人
 */
public class CustomerInfoModel {

	private String customerId;
	private String companyName;
	private String customerP;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCustomerP() {
		return customerP;
	}

	public void setCustomerP(String customerP) {
		this.customerP = customerP;
	}
}
