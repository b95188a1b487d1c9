/*
 * Maps a referral made in an attendance, with the specialty it goes to, the hypothesis as CIAP or
 * CID-10, and the risk classification.
 */
package br.gov.bradebex.esus.model.res;

import br.ufsc.bridge.pec.model.ciap.Ciap;
import br.ufsc.bridge.pec.model.cid10.Cid10;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A referral made in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_encaminhamento")
public class Encaminhamento {

	/**
	 * Has no link back. Its co_atend_prof column is written through
	 * AtendimentoProfissional.encaminhamentos.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_encaminhamento")
	private Long id;

	/**
	 * Through this specialty a referral reaches both its medical and its dental referral conduct.
	 */
	@ManyToOne
	@JoinColumn(name = "co_especialidade_sisreg")
	private EspecialidadeSisreg especialidadeSisreg;

	/**
	 * CIAP and CID-10 are separate columns, so a hypothesis can be coded in either one or in both.
	 */
	@ManyToOne
	@JoinColumn(name = "co_ciap")
	private Ciap hipoteseDiagnosticoCiap;

	@ManyToOne
	@JoinColumn(name = "co_cid10")
	private Cid10 hipoteseDiagnosticoCid10;

	@ManyToOne
	@JoinColumn(name = "co_classificacao_risco")
	private ClassificacaoRiscoEncaminhamento classificacaoRiscoEncaminhamento;
}
