/*
 * Describes tb_historico_cabecalho for QueryDSL SQL: numeric keys and codes, a unique record
 * string and an attendance timestamp. Each path is named after its Java field and mapped to a
 * snake_case column in the constructor.
 */
package br.gov.bradebex.esus.persistence.querydslsql.meta.q4;

import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.sql.Timestamp;

/**
 * QueryDSL-SQL view of tb_historico_cabecalho, with the columns the CDS history uses.
 */
public class QTbHistoricoCabecalho extends RelationalPathBase<QTbHistoricoCabecalho> {

	private static final long serialVersionUID = 1L;

	public static final QTbHistoricoCabecalho tbHistoricoCabecalho = new QTbHistoricoCabecalho("tbHistoricoCabecalho");

	public final NumberPath<Long> coSeqHistoricoCabecalho = createNumber("coSeqHistoricoCabecalho", Long.class);
	public final NumberPath<Long> coProntuario = createNumber("coProntuario", Long.class);
	public final NumberPath<Long> coTipoApresentacao = createNumber("coTipoApresentacao", Long.class);
	public final NumberPath<Long> coOrigemAtendimento = createNumber("coOrigemAtendimento", Long.class);
	public final StringPath coUnicoRegistro = createString("coUnicoRegistro");
	/**
	 * Typed as java.sql.Timestamp, so comparisons and results keep both date and time, not just
	 * the day.
	 */
	public final DateTimePath<Timestamp> dtAtendimento = createDateTime("dtAtendimento", Timestamp.class);

	/**
	 * addMetadata ties each path to its snake_case column. The variable is the alias this instance
	 * prints, so two instances built with different variables allow a self-join.
	 */
	public QTbHistoricoCabecalho(String variable) {
		super(QTbHistoricoCabecalho.class, PathMetadataFactory.forVariable(variable), null, "tb_historico_cabecalho");
		addMetadata(coSeqHistoricoCabecalho, ColumnMetadata.named("co_seq_historico_cabecalho"));
		addMetadata(coProntuario, ColumnMetadata.named("co_prontuario"));
		addMetadata(coTipoApresentacao, ColumnMetadata.named("co_tipo_apresentacao"));
		addMetadata(coOrigemAtendimento, ColumnMetadata.named("co_origem_atendimento"));
		addMetadata(coUnicoRegistro, ColumnMetadata.named("co_unico_registro"));
		addMetadata(dtAtendimento, ColumnMetadata.named("dt_atendimento"));
	}
}
