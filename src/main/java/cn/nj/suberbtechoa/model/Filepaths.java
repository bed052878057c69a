/*
 * Describes one attachment: its key, file name, type, creation time and the owning department,
 * employee code and enterprise. file_path is typed Object because it holds either a local Uri not
 * yet uploaded or a server address string. Readers must check its runtime type before casting.
 */
package cn.nj.suberbtechoa.model;

import java.io.Serializable;

/**
 * 附件：file_path 是待上传的 Uri，或服务器上文件的地址（String）
 */
public class Filepaths implements Serializable {

	/**
	 * A fixed version id keeps previously serialized instances readable after compatible changes
	 * to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String pkId;
	private String file_name;
	private Object file_path;
	private String type;
	private String create_time;
	private String deptId;
	private String emp_code;
	private String enterpriseId;

	public String getPkId() {
		return pkId;
	}

	public void setPkId(String pkId) {
		this.pkId = pkId;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public Object getFile_path() {
		return file_path;
	}

	public void setFile_path(Object file_path) {
		this.file_path = file_path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getEmp_code() {
		return emp_code;
	}

	public void setEmp_code(String emp_code) {
		this.emp_code = emp_code;
	}

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}
}
