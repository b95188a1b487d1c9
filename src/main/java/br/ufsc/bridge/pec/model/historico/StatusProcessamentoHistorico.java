/*
 * Maps tb_status_processamento_historico with an identity key and a primitive boolean flag, so a
 * new entity starts false and the non-null column never receives null.
 */
package br.ufsc.bridge.pec.model.historico;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The clinical history's ready flag (one row): true once every history table is up to date.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_status_processamento_historico")
public class StatusProcessamentoHistorico {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_status_proc_historico")
	private Long id;

	@Column(name = "st_processado", nullable = false)
	private boolean processado;
}
