/*
 * Describes tb_atend for QueryDSL SQL queries: two Long column paths, each registered in the
 * constructor against its real column name, plus a shared default instance.
 */
package br.gov.bradebex.esus.persistence.querydslsql.meta.q4;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

/**
 * QueryDSL-SQL view of tb_atend, with the columns the CDS history uses.
 */
public class QTbAtend extends RelationalPathBase<QTbAtend> {

	private static final long serialVersionUID = 1L;

	/**
	 * Default alias tbAtend; another instance with a different variable lets the table appear
	 * twice in one query.
	 */
	public static final QTbAtend tbAtend = new QTbAtend("tbAtend");

	public final NumberPath<Long> coSeqAtend = createNumber("coSeqAtend", Long.class);
	public final NumberPath<Long> coProntuario = createNumber("coProntuario", Long.class);

	public QTbAtend(String variable) {
		super(QTbAtend.class, PathMetadataFactory.forVariable(variable), null, "tb_atend");
		addMetadata(coSeqAtend, ColumnMetadata.named("co_seq_atend"));
		addMetadata(coProntuario, ColumnMetadata.named("co_prontuario"));
	}
}
