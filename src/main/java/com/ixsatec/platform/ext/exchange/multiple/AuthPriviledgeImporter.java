/*
 * Restores the zip built by AuthPriviledgeExporter into a target space, rebuilding users,
 * authorities and their ACLs with new ids. The four entries are read strictly in export order, and
 * each is unpacked to a temporary file and imported before the next is read. This order matters
 * because each step fills a map the next one needs: importUsers fills userMapping from source
 * account to target user, importAuth uses it and fills authMapping from source to target authority
 * id, and the two ACL imports use authMapping with the caller's formIdMapping. Most row failures
 * are swallowed and printed only in debug mode, while stream failures abort with a
 * RuntimeException.
 */
package com.ixsatec.platform.ext.exchange.multiple;

import com.ixsatec.platform.ext.exchange.TargetUser;
import com.ixsatec.platform.model.base.ItemFeed;
import com.ixsatec.platform.model.base.uri.URIInstance;
import com.ixsatec.platform.model.security.Authority;
import com.ixsatec.platform.model.security.ItemAcl;
import com.ixsatec.platform.model.security.ItemTypeAcl;
import com.ixsatec.platform.priviledge.AuthorityFinder;
import com.ixsatec.platform.runtime.conf.SystemConfig;
import com.ixsatec.platform.user.User;
import com.ixsatec.platform.user.UserFinder;
import com.ixsatec.platform.util.CloseHelper;
import com.ixsatec.platform.workspace.user.SpaceUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class AuthPriviledgeImporter {

	public static void updateData(String filePath, String spaceId, Map<String, String> formIdMapping) {
		
	}
	
	public static void importData(String filePath, Map<String, TargetUser> userMapping, boolean overrideExist,
			String spaceId, Map<String, String> formIdMapping, boolean asOtherSpaceUser) {
		ZipInputStream zis = null;
		try {
			String exportDir = SystemConfig.getInstance().getProperty("form.export") + "/";
			zis = new ZipInputStream(new FileInputStream(filePath));
			// Entries are taken by position, not by name, so the zip must hold users, auth,
			// itemacl and itemtypeacl in that order.
			ZipEntry ze = zis.getNextEntry();
			String usersFilePath = exportDir + UUID.randomUUID().toString();
			// writeFile stops at the end of the current entry and leaves the zip stream open for
			// the next getNextEntry.
			writeFile(zis, usersFilePath);
			zis.closeEntry();
			importUsers(usersFilePath, userMapping, overrideExist, spaceId, asOtherSpaceUser);
			// import authorities
			ze = zis.getNextEntry();
			String authFilePath = exportDir + UUID.randomUUID().toString();
			writeFile(zis, authFilePath);
			zis.closeEntry();
			// <source auth id, target auth id>
			Map<String, String> authMapping = new HashMap<String, String>();
			importAuth(authFilePath, userMapping, overrideExist, spaceId, authMapping);
			// import itemacl
			ze = zis.getNextEntry();
			String itemaclFilePath = exportDir + UUID.randomUUID().toString();
			writeFile(zis, itemaclFilePath);
			zis.closeEntry();
			importItemAcl(itemaclFilePath, authMapping, formIdMapping);
			// itemTypeAcl
			ze = zis.getNextEntry();
			String itemtypeaclFilePath = exportDir + UUID.randomUUID().toString();
			writeFile(zis, itemtypeaclFilePath);
			zis.closeEntry();
			importItemTypeAcl(itemtypeaclFilePath, authMapping, formIdMapping, spaceId);
			// delete file
			(new File(usersFilePath)).delete();
			(new File(authFilePath)).delete();
			(new File(itemaclFilePath)).delete();
			(new File(itemtypeaclFilePath)).delete();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			CloseHelper.closeInputStream(zis);
		}
	}

	/**
	 * Reads rows as item id, item type id, authority id, acl. A row is created only when its item
	 * is listed in formIdMapping, and its item id is then replaced; the authority id is replaced
	 * when authMapping knows it and otherwise kept as exported.
	 */
	private static void importItemAcl(String filePath, Map<String, String> authMapping,
			Map<String, String> formIdMapping) {
		CsvListReader reader = null;
		try {
			reader = new CsvListReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"),
					CsvPreference.EXCEL_PREFERENCE);
			List<String> data = null;
			while ((data = reader.read()) != null) {
				try {
					ItemAcl acl = new ItemAcl();
					acl.setItemId(data.get(0));
					acl.setItemTypeId(Integer.parseInt(data.get(1)));
					acl.setAuthorityId(data.get(2));
					acl.setAcl(data.get(3));
					String itemId = formIdMapping.get(acl.getItemId());
					if (itemId != null) {
						acl.setItemId(itemId);
						String authId = authMapping.get(acl.getAuthorityId());
						if (authId != null) {
							acl.setAuthorityId(authId);
						}
						acl.getContext().create(acl);
					}
				} catch (Exception ex) {
					if (SystemConfig.getInstance().isDebug()) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads rows as item type id, acl, authority id, parent id, type value, and remaps the
	 * authority the same way importItemAcl does.
	 */
	private static void importItemTypeAcl(String filePath, Map<String, String> authMapping,
			Map<String, String> formIdMapping, String spaceId) {
		CsvListReader reader = null;
		try {
			reader = new CsvListReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"),
					CsvPreference.EXCEL_PREFERENCE);
			List<String> data = null;
			while ((data = reader.read()) != null) {
				try {
					ItemTypeAcl itemtypeAcl = new ItemTypeAcl();
					itemtypeAcl.setItemTypeId(Integer.parseInt(data.get(0)));
					itemtypeAcl.setAcl(data.get(1));
					itemtypeAcl.setAuthorityId(data.get(2));
					itemtypeAcl.setItemParentId(data.get(3));
					itemtypeAcl.setItemTypeValue(data.get(4));
					String authId = authMapping.get(itemtypeAcl.getAuthorityId());
					if (authId != null) {
						itemtypeAcl.setAuthorityId(authId);
					}
					// parentId: types 2 and 5 hang directly under the space
					if (itemtypeAcl.getItemTypeId() != 2 && itemtypeAcl.getItemTypeId() != 5) {
						// Any other type needs a parent form that was imported; a row whose parent
						// id is missing from formIdMapping is skipped by the continue, and nothing
						// is created for it.
						String parentId = formIdMapping.get(itemtypeAcl.getItemParentId());
						if(parentId == null){
							continue;
						}
						itemtypeAcl.setItemParentId(parentId);
					} else {
						itemtypeAcl.setItemParentId(spaceId);
					}
					itemtypeAcl.getContext().create(itemtypeAcl);
				} catch (Exception ex) {
					if (SystemConfig.getInstance().isDebug()) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Makes two passes over the same file, because a user authority's parent is a group whose new
	 * id exists only after the first pass has created or found it. Columns read are 0 source id, 1
	 * parent id, 3 description, 4 name, 5 type id and 6 digital id.
	 */
	private static void importAuth(String filePath, Map<String, TargetUser> userMapping, boolean overrideExist,
			String spaceId, Map<String, String> authMapping) {
		CsvListReader reader = null;
		try {
			Map<String, String> groupMapping = new HashMap<String, String>();
			reader = new CsvListReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"),
					CsvPreference.EXCEL_PREFERENCE);
			List<String> data = null;
			while ((data = reader.read()) != null) {
				// The type is parsed outside the per-row try, so a non-numeric type column ends
				// the whole import with a RuntimeException.
				Integer authTypeId = Integer.parseInt(data.get(5));
				if (authTypeId == Authority.TYPE_GROUP) {
					try {
						Authority auth = new Authority();
						auth.setName(data.get(4));
						auth.setTypeId(authTypeId);
						auth.setDescription(data.get(3));
						auth.setSpaceId(spaceId);
						auth.setParentId("-1");
						auth.setDigitalId(data.get(6));
						// A group matches an existing one by name, space and type only.
						Authority eauth = findAuth(auth);
						if (eauth != null) {
							if (overrideExist) {// use exist
								groupMapping.put(data.get(0), eauth.getAuthId());
							} else {// create new
								// Without override, a free name is found by adding a counter: if
								// Sales and Sales1 both exist, the new group is named Sales2.
								int counter = 1;
								String name = auth.getName();
								auth.setName(name + counter);
								while ((eauth = findAuth(auth)) != null) {
									auth.setName(name + (++counter));
								}
								auth.setAuthId(UUID.randomUUID().toString());
								auth = (Authority) auth.getContext().create(auth);
								groupMapping.put(data.get(0), auth.getAuthId());
							}
						} else {
							auth.setAuthId(UUID.randomUUID().toString());
							auth = (Authority) auth.getContext().create(auth);
							groupMapping.put(data.get(0), auth.getAuthId());
						}
					} catch (Exception ex) {
						if (SystemConfig.getInstance().isDebug()) {
							ex.printStackTrace();
						}
					}
				} else if (authTypeId == Authority.TYPE_ADMINISTRATOR || authTypeId == Authority.TYPE_ANONYMOUS
						|| authTypeId == Authority.TYPE_CREATOR || authTypeId == Authority.TYPE_LONON) {
					try {
						Authority auth = new Authority();
						auth.setName(data.get(4));
						auth.setTypeId(authTypeId);
						auth.setDescription(data.get(3));
						auth.setSpaceId(spaceId);
						auth.setParentId("-1");
						// System authorities are never created here. They must already exist in
						// the target space with the same name and type; otherwise the thrown
						// exception is caught below and the row gets no mapping.
						Authority eauth = findAuth(auth);
						if (eauth != null) {
							groupMapping.put(data.get(0), eauth.getAuthId());
						} else {
							throw new RuntimeException("未找到对应的系统组: " + auth.getName());
						}
					} catch (Exception ex) {
						if (SystemConfig.getInstance().isDebug()) {
							ex.printStackTrace();
						}
					}
				}
			}
			// Closes the first pass so the file can be read again from the start.
			reader.close();
			// import user authorities
			reader = new CsvListReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"),
					CsvPreference.EXCEL_PREFERENCE);
			data = null;
			while ((data = reader.read()) != null) {
				Integer authTypeId = Integer.parseInt(data.get(5));
				if (authTypeId == Authority.TYPE_USER) {
					try {
						Authority auth = new Authority();
						auth.setName(data.get(4));
						auth.setTypeId(authTypeId);
						auth.setDescription(data.get(3));
						auth.setSpaceId(spaceId);
						// An unknown parent id leaves the parent null.
						auth.setParentId(groupMapping.get(data.get(1)));
						auth.setDigitalId(data.get(6));
						// The exported digital id is looked up as a source account in userMapping;
						// when it is found, the mapped user's id and name replace the exported
						// values, otherwise those values are kept.
						TargetUser tu = userMapping.get(auth.getDigitalId());
						if (tu != null) {
							auth.setDigitalId(tu.getId());
							auth.setName(tu.getName());
						}
						auth.setAuthId(UUID.randomUUID().toString());
						auth = (Authority) auth.getContext().create(auth);
						authMapping.put(data.get(0), auth.getAuthId());
					} catch (Exception ex) {
						if (SystemConfig.getInstance().isDebug()) {
							ex.printStackTrace();
						}
					}
				}
			}
			// Groups and system authorities are added last, so the ACL imports can remap rows that
			// refer to users or to groups.
			authMapping.putAll(groupMapping);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * One User instance is reused for every row and filled by initByList. Each imported or reused
	 * user id is collected into a single SpaceUser for the space.
	 */
	private static void importUsers(String filePath, Map<String, TargetUser> userMapping, boolean overrideExist,
			String spaceId, boolean asOtherSpaceUser) {
		CsvListReader reader = null;
		try {
			reader = new CsvListReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"),
					CsvPreference.EXCEL_PREFERENCE);
			User user = new User();
			SpaceUser spaceUser = new SpaceUser();
			spaceUser.setSpaceId(spaceId);
			List<String> data = null;
			while ((data = reader.read()) != null) {
				user.initByList(data);
				try {
					User euser = findUser(user);
					if (euser != null) {
						// With override the existing user is reused and mapped under its own
						// account.
						if (overrideExist) {// use exist
							userMapping.put(
									euser.getAccount(), new TargetUser(user.getAccount(), euser.getName())
							);
							spaceUser.getUserIds().add(euser.getId());
						} else {// create new
							// Otherwise the account gets a counter suffix until it is free: if
							// alice and alice1 are both taken, the user becomes alice2. The
							// mapping still keys on alice, so exported authorities find the
							// renamed user.
							int counter = 1;
							String account = user.getAccount();
							user.setAccount(account + counter);
							while ((euser = findUser(user)) != null) {
								user.setAccount(account + (++counter));
							}
							user.setAsSpaceUser(asOtherSpaceUser ? "1" : "0");
							user = (User) user.getContext().create(user);
							spaceUser.getUserIds().add(user.getId());
							userMapping.put(account, new TargetUser(user.getAccount(), user.getName()));
						}
					} else {// create new
						user.setAsSpaceUser(asOtherSpaceUser ? "1" : "0");
						user = (User) user.getContext().create(user);
						spaceUser.getUserIds().add(user.getId());
						userMapping.put(user.getAccount(), new TargetUser(user.getAccount(), user.getName()));
					}
				} catch (Exception ex) {
					if (SystemConfig.getInstance().isDebug()) {
						ex.printStackTrace();
					}
				}
			}
			// The space membership is written once after all rows, and only when the users are not
			// marked as belonging to another space.
			if (!asOtherSpaceUser) {// 不属于其他space用户
				spaceUser.getContext().create(spaceUser);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Queries at most one user whose account equals the given one and returns it, or null when the
	 * feed total is zero.
	 */
	private static User findUser(User user) {
		URIInstance inst = new URIInstance();
		inst.addParam("start", "0");
		inst.addParam("limit", "1");
		inst.addParam("bq", "(account,eq," + user.getAccount() + ")");
		UserFinder uf = new UserFinder();
		ItemFeed feed = uf.find(inst);
		if (feed.getTotalCount() > 0) {
			return (User) feed.getItems().get(0);
		}
		return null;
	}

	/**
	 * Same lookup for an authority, matching name, workspace and type together.
	 */
	private static Authority findAuth(Authority auth) {
		URIInstance inst = new URIInstance();
		inst.addParam("start", "0");
		inst.addParam("limit", "1");
		inst.addParam("bq", "(name,eq," + auth.getName() + ")" + "and(workspaceid,eq," + auth.getSpaceId() + ")"
				+ "and(typeId,eq," + auth.getTypeId() + ")");
		AuthorityFinder af = new AuthorityFinder();
		ItemFeed feed = af.find(inst);
		if (feed.getTotalCount() > 0) {
			return (Authority) feed.getItems().get(0);
		}
		return null;
	}

	/**
	 * Copies until read returns -1, which for a ZipInputStream marks the end of the current entry.
	 * Errors are only printed, so a failed copy leaves a partial file and the import goes on.
	 */
	private static void writeFile(InputStream is, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			byte[] data = new byte[8 * 1024];
			int len = -1;
			while ((len = is.read(data, 0, 8 * 1024)) > -1) {
				fos.write(data, 0, len);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			CloseHelper.closeOutputStream(fos);
		}
	}
}
