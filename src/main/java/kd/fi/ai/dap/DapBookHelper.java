/*
 * Works out which general-ledger account books a bill belongs to, from the org, business-book and
 * book-type fields read off the bill. getSingleBillAcctBook sends each org field through
 * getBookAndAddMap and addOrgBookTypeMap. Those map a cost-center org to its accounting org, then
 * look up a shared cache keyed by BizBook, and on a miss ask the app's registration org, the
 * bill's business book, or the org's own books. Everything found is collected in the per-call
 * BilBookResult held in result, so calls on one instance must run one at a time. The two
 * caller-supplied maps keep their entries across calls.
 */
package kd.fi.ai.dap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.AppBookConfig;
import kd.fi.ai.BizBook;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.bd.business.service.GLAccountBookService;

public class DapBookHelper {
	
	/**
	 * Keyed by BizBook.toString() and owned by the caller. A null or empty set is stored too, so a
	 * key that found nothing is not looked up again.
	 */
	private Map<String, Set<AcctBook>> bizBook2AcctBookCache;
	
	/**
	 * Keyed by accounting org id; holds the fallback books found the first time that org needed
	 * them, tagged with that caller's org field.
	 */
	private Map<Long,Set<AcctBook>> acctOrgCache;
	
	/**
	 * Replaced at the start of each getSingleBillAcctBook call and filled by addOrgBookTypeMap;
	 * getters hand out its live sets.
	 */
	private BilBookResult result;
	
	public DapBookHelper(Map<String, Set<AcctBook>> bizBook2AcctBookCache, Map<Long,Set<AcctBook>> acctOrgCache) {
		this.bizBook2AcctBookCache = bizBook2AcctBookCache;
		
		this.acctOrgCache = acctOrgCache;
		result = new BilBookResult();
	}

	/**
	 * An event class id of 0 means org fields are looked up only on the bill's own entity type.
	 */
	public BilBookResult getSingleBillAcctBook(String billTypeKey, List<String> orgPropNames, String bookPropName,
			String bookTypePropName, DynamicObject bill) {
		return getSingleBillAcctBook(billTypeKey, orgPropNames, bookPropName, bookTypePropName, bill, 0L);
	}
	
	public BilBookResult getSingleBillAcctBook(String billTypeKey, List<String> orgPropNames, String bookPropName,
			String bookTypePropName, DynamicObject bill,long eventClassID) {
		// A fresh result, so books from an earlier bill never leak into this one.
		result = new BilBookResult();
		for (String orgPropName : orgPropNames) {
			Long orgid = bill.getLong(orgPropName);
			getBookAndAddMap(billTypeKey, bookPropName, bookTypePropName, bill, orgid, orgPropName, eventClassID);
		}

		// Books with id 0 are kept only when nothing better exists. Example: org fields giving
		// books {101, 0} end as {101}, and the 0 entry is also stripped from every cached set so
		// later cache hits agree.
		Set<AcctBook> acctBooks = result.getAcctBooks();
		boolean realBook = false;
		Set<AcctBook> fakeBook = new HashSet<>();
		for (AcctBook ab : acctBooks) {
			if (ab.getBookID() != 0) {
				realBook = true;
			} else {
				fakeBook.add(ab);
			}
		}
		if (realBook && fakeBook.size() > 0) {
			acctBooks.removeAll(fakeBook);
			Set<Map.Entry<String, Set<AcctBook>>> bizcache = bizBook2AcctBookCache.entrySet();
			for (Map.Entry<String, Set<AcctBook>> e : bizcache) {
				if (e.getValue() != null) {
					e.getValue().removeAll(fakeBook);
				}
			}
		}

		return result;
	}
	
	private void getBookAndAddMap (String billTypeKey, String bookPropName, String bookTypePropName,
			DynamicObject bill, Long orgid,String orgField,long eventClassID){
		// A blank field name stands for id 0, so the lookup below keys on whichever of book and
		// book type the bill actually has.
		if (StringUtils.isBlank(bookPropName)) {
			if (StringUtils.isBlank(bookTypePropName)) {
				addOrgBookTypeMap(billTypeKey, bill, orgid, 0L, 0L,orgField,eventClassID);
			} else {
				Long bookTypeID = bill.getLong(bookTypePropName);
				addOrgBookTypeMap(billTypeKey, bill, orgid, 0L, bookTypeID,orgField,eventClassID);
			}
		} else {
			Long bookID = bill.getLong(bookPropName);
			Long bookTypeID = 0L;
			if (StringUtils.isNotBlank(bookTypePropName)) {
				bookTypeID = bill.getLong(bookTypePropName);
			}
			addOrgBookTypeMap(billTypeKey, bill, orgid, bookID, bookTypeID,orgField,eventClassID);
		}
	}
	
	private void addOrgBookTypeMap(String billTypeKey, DynamicObject bill, Long orgid, Long bookid, Long bookTypeid,
			String orgField,long eventClassID) {
		// A missing org sets noOrg and adds nothing, but the caller's loop still processes the
		// remaining org fields.
		if (orgid == null || orgid.longValue() == 0) {
			result.setNoOrg(true);
			return;
		}
		Set<AcctBook> bookSet = null;

		// Done before the cache key is built, so the key and every book found use the accounting
		// org, not the cost center.
		orgid = getOrgIdForCostcenter(billTypeKey, bill, orgField, orgid, eventClassID);

		BizBook bizBook = new BizBook(orgid, bookTypeid, bookid, orgField);
		if (bizBook2AcctBookCache.containsKey(bizBook.toString())) {
			bookSet = bizBook2AcctBookCache.get(bizBook.toString());
		} else {
			MainEntityType mType = EntityMetadataCache.getDataEntityType(billTypeKey);

			// Apps configured to register books on the org ignore the bill's book fields;
			// otherwise a business book or book type is needed to query by book.
			if (AppBizBookConfigCache.getInstance().isBookOnOrg(mType.getBizAppNumber())) {
				bookSet = getAcctBookFromBizOrg(mType.getBizAppNumber(), bizBook, billTypeKey);
			} else if (bookid != 0L || bookTypeid != 0L) {
				bookSet = getAcctBookFromBizBook(bizBook, billTypeKey, orgField);
			}

			// The org fallback runs only when the bill named neither a book nor a type. A named
			// book that resolves to nothing stays empty and its org goes to noBookOrgs.
			if (bookid == 0L && bookTypeid == 0L && (bookSet == null || bookSet.size() == 0)) {
				bookSet = new HashSet<>();
				if (acctOrgCache.containsKey(orgid)) {
					//不能直接用里面的值，同一核算主体可能是不同业务字段的日志
					bookSet = acctOrgCache.get(orgid);
					// Cached entries carry the org field they were first found under; copies
					// re-tagged with the current field keep the result true to the field being
					// read.
					Set<AcctBook> copyAcctBook = new HashSet<>(16);
					for (AcctBook abk : bookSet) {
						if (abk.getBizOrgField().equals(orgField)) {
							copyAcctBook.add(abk);
						} else {
							copyAcctBook.add(
									new AcctBook(abk.getAcctOrgID(), abk.getBookTypeID(), abk.getBookID(), abk.getBizOrgID(), orgField));
						}
					}
					bookSet = copyAcctBook;
				} else {
					bookSet = DapUtil.getAcctBookIncludeSelf(orgid, orgField);
					acctOrgCache.put(orgid, bookSet);
				}
			}
			// Stored even when null or empty, which the cache-hit branch above then returns
			// unchanged.
			bizBook2AcctBookCache.put(bizBook.toString(), bookSet);
		}
		if (bookSet == null || bookSet.size() == 0) {
			result.getNoBookOrgs().add(orgid);
		} else {
			for (AcctBook ab : bookSet) {
				result.getAcctBooks().add(ab);
			}
		}
	}
	
	// 从业务分账簿登记组织上取
	private Set<AcctBook> getAcctBookFromBizOrg(String bizAppNumber, BizBook bizBook, String billTypeKey) {
		// Queries with business-book id 0 and the org id, then turns each GL book row into an
		// AcctBook whose business org is the bill's org.
		AppInfo app = AppMetadataCache.getAppInfo(bizAppNumber);
		Set<Long> glBookids = GLAccountBookService.queryGlAccountBook(app.getId(), 0L, bizBook.getAcctOrgID());

		Set<AcctBook> res = new HashSet<>(16);

		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,org,bookstype",
				new QFilter("id", "in", glBookids).toArray());
		for (DynamicObject glb : books) {
			res.add(new AcctBook(glb.getLong("org"), glb.getLong("bookstype"), glb.getLong("id"),
					bizBook.getAcctOrgID(), bizBook.getBizOrgField()));
		}
		return res;

	}
	
	private Set<AcctBook> getAcctBookFromBizBook(BizBook bizBook, String billTypeKey, String orgField) {
		// With a book id, the book must exist under this org in the app's book entity; with only a
		// type, the org and type pick the book.
		if (bizBook.getBookID() != 0L) {
			String appNumber = DapCache.getBillEntityAppNumber(billTypeKey);
			AppBookConfig appconfig = DapCache.appConfig.get(appNumber);
			QFilter orgFilter = new QFilter(appconfig.bookEntityOrgField, "=", bizBook.getAcctOrgID());
			QFilter idFilter = new QFilter("id", "=", bizBook.getBookID());
			boolean exist = QueryServiceHelper.exists(appconfig.bookEntity, new QFilter[] { idFilter, orgFilter });
			if (!exist) {
				// 业务分账簿不属于该核算组织
				return null;
			}

			return queryGLBook(bizBook.getBookID(), appconfig, bizBook.getAcctOrgID(), orgField);
		} else {
			String appNumber = DapCache.getBillEntityAppNumber(billTypeKey);
			AppBookConfig appconfig = DapCache.appConfig.get(appNumber);
			QFilter orgFilter = new QFilter(appconfig.bookEntityOrgField, "=", bizBook.getAcctOrgID());
			QFilter typeFilter = new QFilter(appconfig.bookEntityTypeField, "=", bizBook.getBookTypeID());

			// 根据组织和业务分账簿类型查业务分账簿
			DynamicObject bizBookObj = BusinessDataServiceHelper.loadSingle(appconfig.bookEntity, "id",
					new QFilter[] { orgFilter, typeFilter });
			if (bizBookObj != null) {
				return queryGLBook(bizBookObj.getLong("id"), appconfig, bizBook.getAcctOrgID(), orgField);
			}
			return null;// 没有对应的业务分账簿，无法关联核算账簿
		}
	}
	
	/**
	 * The accounting org comes from each GL book's org column, while the business org passed in is
	 * kept as given.
	 */
	private Set<AcctBook> queryGLBook(long bizBookID, AppBookConfig appconfig, long bizOrgID, String orgField) {
		AppInfo app = AppMetadataCache.getAppInfo(appconfig.appNumber);
		Set<Long> glBookids = GLAccountBookService.queryGlAccountBook(app.getId(), bizBookID, 0L);

		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "id,org,bookstype",
				new QFilter("id", "in", glBookids).toArray());
		Set<AcctBook> res = new HashSet<>(16);
		for (DynamicObject glb : books) {
			res.add(new AcctBook(glb.getLong("org"), glb.getLong("bookstype"), glb.getLong("id"), bizOrgID, orgField));
		}

		return res;
	}
	
	/**
	 * 核算账簿获取业务分账簿
	 * 
	 * @param billEntityKey
	 * @param glBookID
	 * @return 单据所属应用下的业务分账簿id，无则返回null
	 */
	public static Set<Long> getBizBooks(String billEntityKey, long glBookID) {
		String billBookTypeField = DapCache.getBillBookTypeField(billEntityKey);
		String billBookField = DapCache.getBillBookField(billEntityKey);
		if (StringUtils.isNotBlank(billBookTypeField) || StringUtils.isNotBlank(billBookField)) {
			String appNumber = DapCache.getBillEntityAppNumber(billEntityKey);
			Map<String, List<Long>> books = GLAccountBookService.queryAllBizAccountBook(glBookID);
			List<Long> c = books.get(appNumber);
			if (c != null) {
				return new HashSet<>(c);
			}
		}
		return null;
	}

	public static class BilBookResult {

		/**
		 * Union of books from all org fields of one bill.
		 */
		private Set<AcctBook> acctBooks;

		/**
		 * True when at least one org field of the bill was empty.
		 */
		private boolean noOrg;

		/**
		 * Accounting org ids, after cost-center mapping, for which no book was found.
		 */
		private Set<Long> noBookOrgs;
		
		public BilBookResult() {
			acctBooks = new HashSet<>();
			noOrg = false;
			noBookOrgs = new HashSet<Long>();
		}

		public Set<AcctBook> getAcctBooks() {
			return acctBooks;
		}

		public void setAcctBooks(Set<AcctBook> acctBooks) {
			this.acctBooks = acctBooks;
		}

		public boolean isNoOrg() {
			return noOrg;
		}

		public void setNoOrg(boolean noOrg) {
			this.noOrg = noOrg;
		}

		public Set<Long> getNoBookOrgs() {
			return noBookOrgs;
		}

		public void setNoBookOrgs(Set<Long> noBookOrgs) {
			this.noBookOrgs = noBookOrgs;
		}
		
		
	}
	
	// 成本中心组织的找到所属财务组织
	private long getOrgIdForCostcenter(String billTypeKey,DynamicObject bill,String orgField,Long orgid,long eventClassID){

		MainEntityType mType = EntityMetadataCache.getDataEntityType(billTypeKey);

		BasedataProp base = null;
		// An org field is either a plain header field or a dotted path: entry.field or
		// entry.subentry.field.
		if(orgField.indexOf(".") == -1){
			DynamicProperty property = mType.getProperty(orgField);
			if(property != null) {
				base =(BasedataProp) property;
			}else {
				// Header fields missing from the bill entity are looked up on the event class
				// entity, cached per thread under "AiEventMeta" plus the id.
				if(eventClassID != 0) {
					mType = ThreadCache.get("AiEventMeta"+eventClassID, () -> AiEventMetaUtil.getEntityType(eventClassID));
					property = mType.getProperty(orgField);
					if (property != null) {
						base =(BasedataProp) property;

					}
				}
			}
		}

		else{
			if(eventClassID != 0) {
				mType = ThreadCache.get("AiEventMeta"+eventClassID, () -> AiEventMetaUtil.getEntityType(eventClassID));
			}
			String[] fields = orgField.split("\\.");
			// 分录字段
			DynamicObjectType entryType = ((EntryProp)mType.getProperty(fields[0])).getDynamicCollectionItemPropertyType();
			if(fields.length == 2) {
				base = (BasedataProp) entryType.getProperty(fields[1]);
			}
			// 子分录字段
			else if(fields.length == 3) {
				DynamicObjectType subEntryType = ((SubEntryProp)entryType.getProperty(fields[1])).getDynamicCollectionItemPropertyType();
				base =  (BasedataProp) subEntryType.getProperty(fields[2]);
			}
		}

		// A cost-center org is replaced by the accounting org recorded on its bos_costcenter row;
		// any other base type returns orgid as is.
		if(base != null && "bos_costcenter".equals(base.getBaseEntityId())) {
			DynamicObject dyo = QueryServiceHelper.queryOne("bos_costcenter", "accountorg", new QFilter("id","=",orgid).toArray());
			return dyo.getLong("accountorg");
		}
		return orgid;
	}
}
