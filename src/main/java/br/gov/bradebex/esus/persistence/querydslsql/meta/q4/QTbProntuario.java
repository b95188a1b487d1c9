/*
 * Describes tb_prontuario for QueryDSL SQL with only its sequence key column, plus a shared
 * default instance aliased tbProntuario.
 */
package br.gov.bradebex.esus.persistence.querydslsql.meta.q4;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

/**
 * QueryDSL-SQL view of tb_prontuario, with the columns the CDS history uses.
 */
public class QTbProntuario extends RelationalPathBase<QTbProntuario> {

	private static final long serialVersionUID = 1L;

	public static final QTbProntuario tbProntuario = new QTbProntuario("tbProntuario");

	public final NumberPath<Long> coSeqProntuario = createNumber("coSeqProntuario", Long.class);

	public QTbProntuario(String variable) {
		// Every instance repeats this registration, so aliases other than the default resolve to
		// the same column name.
		super(QTbProntuario.class, PathMetadataFactory.forVariable(variable), null, "tb_prontuario");
		addMetadata(coSeqProntuario, ColumnMetadata.named("co_seq_prontuario"));
	}
}
