/**
 * Stand-in for the Kingdee Cosmic platform's coding-rule service: numbers "<ENTITY>-yyyyMMdd-<n>", n counting per
 * entity and day in the database (table bos_coderule_seq).
 */
package kd.bos.coderule;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.LocalDb;
import kd.bos.orm.OrmEngine;

public class CodeRuleServiceImpl implements ICodeRuleService {
	/**
	 * This stub ignores dataEntity and orgId; the platform builds the number from the coding rule
	 * set up for the entity.
	 */
	@Override
	public synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
		String prefix = entityNumber.replaceFirst("^[a-z]+_", "").toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		long n = LocalDb.inTx(c -> {
			List<Object> key = Arrays.asList(prefix);
			OrmEngine.exec(c, "MERGE INTO t_bos_coderule_seq t USING (VALUES (CAST(? AS VARCHAR(100)))) s(k) ON t.fprefix = s.k"
					+ " WHEN MATCHED THEN UPDATE SET fvalue = fvalue + 1 WHEN NOT MATCHED THEN INSERT (fprefix, fvalue) VALUES (s.k, 1)", key);
			try (java.sql.PreparedStatement ps = OrmEngine.prepare(c, "SELECT fvalue FROM t_bos_coderule_seq WHERE fprefix = ?", key);
					java.sql.ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getLong(1);
			}
		});
		return prefix + "-" + String.format("%04d", n);
	}
}
