/*
 * Describes tb_atend_prof for QueryDSL SQL with one string and two Long column paths, each bound
 * to its column name when an instance is constructed.
 */
package br.gov.bradebex.esus.persistence.querydslsql.meta.q4;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

/**
 * QueryDSL-SQL view of tb_atend_prof, with the columns the CDS history uses.
 */
public class QTbAtendProf extends RelationalPathBase<QTbAtendProf> {

	private static final long serialVersionUID = 1L;

	public static final QTbAtendProf tbAtendProf = new QTbAtendProf("tbAtendProf");

	public final StringPath coUnicoAtendProf = createString("coUnicoAtendProf");
	public final NumberPath<Long> coAtend = createNumber("coAtend", Long.class);
	public final NumberPath<Long> tpAtendProf = createNumber("tpAtendProf", Long.class);

	public QTbAtendProf(String variable) {
		// A null schema leaves the table name unqualified in SQL, and the variable becomes the
		// alias printed for this instance.
		super(QTbAtendProf.class, PathMetadataFactory.forVariable(variable), null, "tb_atend_prof");
		addMetadata(coUnicoAtendProf, ColumnMetadata.named("co_unico_atend_prof"));
		addMetadata(coAtend, ColumnMetadata.named("co_atend"));
		addMetadata(tpAtendProf, ColumnMetadata.named("tp_atend_prof"));
	}
}
