/*
 * Keeps at most one row per history source, since fonte_dados_historico is unique and non-null;
 * the source is stored as the enum's name, so renaming a constant orphans its row.
 */
package br.ufsc.bridge.pec.model.historico;

import br.gov.bradebex.esus.enums.FonteDadosHistoricoEnum;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * How far one source of the clinical history has been processed: its last source id copied.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_processamento_historico")
public class ProcessamentoHistorico {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_processamento_historico")
	private Long id;

	@Enumerated(EnumType.STRING)
	@Column(name = "fonte_dados_historico", unique = true, nullable = false)
	private FonteDadosHistoricoEnum fonteDadosHistorico;

	/**
	 * Non-null, so a new source row needs a starting value before its first save.
	 */
	@Column(name = "co_ultimo_registro_processado", nullable = false)
	private Long coUltimoRegistroProcessado;
}
