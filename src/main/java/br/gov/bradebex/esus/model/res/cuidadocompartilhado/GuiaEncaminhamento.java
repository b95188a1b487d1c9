/*
 * Maps a referral guide with a generated key. It links to its attendance, to CIAP and CID-10 rows,
 * to a priority classification and to a CBO.
 */
package br.gov.bradebex.esus.model.res.cuidadocompartilhado;

import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.ufsc.bridge.pec.model.cbo.Cbo;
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
 * A referral guide issued in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_guia_encaminhamento")
public class GuiaEncaminhamento {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_guia_encaminhamento")
	private Long id;

	/**
	 * ManyToOne, so an attendance can have several guides; this link and the four below load
	 * eagerly by JPA default.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendimentoProfissional;

	@ManyToOne
	@JoinColumn(name = "co_ciap")
	private Ciap ciap;

	@ManyToOne
	@JoinColumn(name = "co_cid10")
	private Cid10 cid10;

	/**
	 * The same lookup table that CuidadoCompartilhadoEvol uses for its priorities.
	 */
	@ManyToOne
	@JoinColumn(name = "co_classificacao_prioridade")
	private ClassificacaoPrioridade classificacaoPrioridade;

	@ManyToOne
	@JoinColumn(name = "co_cbo")
	private Cbo cbo;
}
