/*
 * Maps a professional attendance's home-care record, tying it to the attendance and the lookup
 * tables for origin, modality, destination, eligibility and ineligibility reasons. It also holds
 * the CID-10 codes, the answered questions and the device that captured the data.
 */
package br.gov.bradebex.esus.model.atencaodomiciliar;

import br.gov.bradebex.esus.model.res.AtendimentoProfissional;
import br.ufsc.bridge.pec.model.cid10.Cid10;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The home-care data (attendance or eligibility assessment) of a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_atend_prof_ad")
public class AtendimentoProfissionalAtencaoDomiciliar {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_atend_prof_ad")
	private Long id;

	/**
	 * Many-to-one, so the mapping itself does not stop several home-care rows from pointing to one
	 * attendance.
	 */
	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendimentoProfissional;

	@ManyToOne
	@JoinColumn(name = "co_ad_origem")
	private AtencaoDomiciliarOrigem origem;

	@ManyToOne
	@JoinColumn(name = "co_ad_modalidade")
	private AtencaoDomiciliarModalidade modalidade;

	@ManyToOne
	@JoinColumn(name = "co_ad_destino")
	private AtencaoDomiciliarDestino destino;

	/**
	 * One main CID-10 code and at most two secondary ones, each in its own column.
	 */
	@ManyToOne
	@JoinColumn(name = "co_cid10_principal")
	private Cid10 cid10Principal;

	@ManyToOne
	@JoinColumn(name = "co_cid10_secundario_1")
	private Cid10 cid10Secundario1;

	@ManyToOne
	@JoinColumn(name = "co_cid10_secundario_2")
	private Cid10 cid10Secundario2;

	/**
	 * Stored next to tipoElegivel, which gives the destination of an eligible citizen, and
	 * motivosInegibilidade, which gives the reasons for an ineligible one.
	 */
	@Column(name = "st_elegivel")
	private Boolean elegivel;

	@ManyToOne
	@JoinColumn(name = "co_tipo_elegivel")
	private TipoElegivel tipoElegivel;

	/**
	 * Rows are kept in the tb_atend_prof_ad_motivo_inelegib join table, so changing the list
	 * rewrites links, not reason rows.
	 */
	@ManyToMany
	@JoinTable(name = "tb_atend_prof_ad_motivo_inelegib", joinColumns = @JoinColumn(name = "co_atend_prof_ad"), inverseJoinColumns = @JoinColumn(name = "co_tipo_motivo_inelegib"))
	private List<TipoMotivoInegibilidade> motivosInegibilidade;

	/**
	 * The inverse side, so only AtencaoDomiciliarResposta.atendimentoProfissionalAD decides which
	 * answers are linked.
	 */
	@OneToMany(mappedBy = "atendimentoProfissionalAD")
	private List<AtencaoDomiciliarResposta> questoesAD;

	/**
	 * Unidirectional. This list writes co_atend_prof_ad on the question rows, because they have no
	 * link back.
	 */
	@OneToMany
	@JoinColumn(name = "co_atend_prof_ad")
	private List<AtendimentoProfissionalAtencaoDomiciliarQuestao> questoesElegibilidade;

	/**
	 * The device manufacturer, model and app serial number are stored as given.
	 */
	@Column(name = "no_fabricante_dispositivo")
	private String fabricanteDispositivo;

	@Column(name = "no_modelo_dispositivo")
	private String modeloDispositivo;

	@Column(name = "nu_serial_aplicativo")
	private String numeroSerialAplicativo;
}
