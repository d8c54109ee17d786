package com.ixsatec.platform.ext.exchange.mfdsig;

import com.ixsatec.platform.database.ConnectionFactory;
import com.ixsatec.platform.model.base.Item;
import com.ixsatec.platform.model.base.ItemContext;
import com.ixsatec.platform.model.base.ItemContextBuilder;
import com.ixsatec.platform.runtime.ContextDirectory;
import com.ixsatec.platform.runtime.TransactionContext;

import groovy.lang.Binding;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

/**
 * MFD签名：从应用商店安装的应用（产品）在本系统中的授权记录（表mfdsig）
 * 记录产品信息、有效期、用户数上限、授权状态和各处使用的logo；
 * 表单和应用的productId即本记录的ID。没有签名记录的产品视为已过期。
 */
public class MFDSig extends Item {

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_MAINPAGE_LOGO = "/magicflu/html/image/newlogo.gif";

	public static final String LOGO_URL_BASE = "/magicflu/html/mvm/logo/";

	private String productId;
	private String productLabel;
	private String productDesc;
	private String productVersion;
	private Date releaseDate;
	private String license;
	private String productCreatorId;
	private String spaceId;
	private Date validDate;
	private int authorized = 0; //大于0：已授权
	private Integer ef = 1;
	private String logoUrl;
	private String loginLogoUrl;
	private String mainpageLogoUrl;
	private String productType; //3：内容型产品（无版权）
	private int totalUsers = 0; //小于0：不限用户数

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductLabel() {
		return productLabel;
	}

	public void setProductLabel(String productLabel) {
		this.productLabel = productLabel;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getProductCreatorId() {
		return productCreatorId;
	}

	public void setProductCreatorId(String productCreatorId) {
		this.productCreatorId = productCreatorId;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	/**
	 * 有效期；没有记录时为1970-01-01（已过期）
	 */
	public Date getValidDate() {
		return validDate == null ? new Date(0) : validDate;
	}

	public void setValidDate(Date validDate) {
		this.validDate = validDate;
	}

	public int getAuthorized() {
		return authorized;
	}

	public void setAuthorized(int authorized) {
		this.authorized = authorized;
	}

	public Integer getEf() {
		return ef;
	}

	public void setEf(Integer ef) {
		this.ef = ef;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getLoginLogoUrl() {
		return loginLogoUrl;
	}

	public void setLoginLogoUrl(String loginLogoUrl) {
		this.loginLogoUrl = loginLogoUrl;
	}

	public String getMainpageLogoUrl() {
		return mainpageLogoUrl;
	}

	public void setMainpageLogoUrl(String mainpageLogoUrl) {
		this.mainpageLogoUrl = mainpageLogoUrl;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public int getTotalUsers() {
		return totalUsers;
	}

	public void setTotalUsers(int totalUsers) {
		this.totalUsers = totalUsers;
	}

	/**
	 * 是否已过有效期
	 */
	public boolean isExpired() {
		return System.currentTimeMillis() > getValidDate().getTime();
	}

	/**
	 * 所在空间的用户数是否超过授权的用户数（用户数不大于0表示不限）
	 */
	public boolean isExceed() {
		if (totalUsers <= 0 || spaceId == null)
			return false;
		PreparedStatement ps = null;
		try {
			ps = TransactionContext.getConnection().prepareStatement(
					"SELECT COUNT(*) FROM spaceusers WHERE col_workspaceid = ?");
			ps.setString(1, spaceId);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1) > totalUsers;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public ItemContext getContext() {
		return ItemContextBuilder.createItemContext(ContextDirectory.getDirectory("MFDSig"), new Binding());
	}

	/**
	 * 空间首页左上角的logo：该空间安装的产品带有首页logo时用产品的logo，否则用系统logo
	 */
	public static String getMainpageLogoURL(String spaceId) {
		if (spaceId == null || spaceId.trim().length() == 0)
			return DEFAULT_MAINPAGE_LOGO;
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = ConnectionFactory.getInstance().getConnection();
			ps = con.prepareStatement("SELECT col_mainpagelogourl FROM mfdsig WHERE col_workspaceid = ? ORDER BY updated DESC");
			ps.setString(1, spaceId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String logo = rs.getString(1);
				if (logo != null && logo.trim().length() > 0) {
					return toLogoUrl(logo.trim());
				}
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (ps != null)
					ps.close();
			} catch (Exception ex) {
			}
			if (con != null) {
				try {
					ConnectionFactory.getInstance().close(con);
				} catch (Exception ex) {
				}
			}
		}
		return DEFAULT_MAINPAGE_LOGO;
	}

	/**
	 * logo文件名（保存在html/mvm/logo下）或完整地址
	 */
	public static String toLogoUrl(String logo) {
		if (logo.startsWith("/") || logo.startsWith("http://") || logo.startsWith("https://"))
			return logo;
		return LOGO_URL_BASE + logo;
	}
}
