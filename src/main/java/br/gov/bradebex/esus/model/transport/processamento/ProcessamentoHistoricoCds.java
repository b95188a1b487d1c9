/*
 * Maps tb_processamento_historico_cds. Each row records when one transport record was processed
 * and the message that processing produced, and is keyed by an identity column.
 */
package br.gov.bradebex.esus.model.transport.processamento;

import br.ufsc.bridge.pec.model.transmissao.DadoTransp;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * The outcome of a transport record's CDS history processing; a record with one is not processed
 * again.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_processamento_historico_cds")
public class ProcessamentoHistoricoCds {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_processamento_hist_cds")
	private Long id;

	/**
	 * Many-to-one, so the mapping allows several outcome rows for the same transport record.
	 */
	@ManyToOne
	@JoinColumn(name = "co_dado_transp")
	private DadoTransp dadoTransp;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "dt_processamento")
	private Date dataProcessamento;

	/**
	 * Declared with length 1000, the size used when the schema comes from this mapping.
	 */
	@Column(name = "ds_mensagem", length = 1000)
	private String mensagem;
}
