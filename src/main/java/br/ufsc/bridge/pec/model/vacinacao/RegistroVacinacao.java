/*
 * Maps one vaccine row of a vaccination. Many rows point at one Vacinacao. Each row points by id
 * at lookup tables for the kind of record, the vaccine, strategy, group, dose, route, body site,
 * batch, CID10 indication and prescriber CBO. The flags and ANVISA fields are plain columns on the
 * same row.
 */
package br.ufsc.bridge.pec.model.vacinacao;

import br.ufsc.bridge.pec.model.cbo.Cbo;
import br.ufsc.bridge.pec.model.cid10.Cid10;
import br.ufsc.bridge.pec.model.loteimuno.ImunobiologicoLote;

import java.time.LocalDate;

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
 * One vaccine recorded in a vaccination (applied, or an earlier one recorded).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_registro_vacinacao")
public class RegistroVacinacao {

	/**
	 * The database assigns this id on insert. The export test reads it after persist and stores it
	 * in EnvioRnds.registro.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_registro_vacinacao")
	private Long id;

	/**
	 * This is the owning side of the link. Vacinacao maps no collection back, so the rows of one
	 * vaccination have to be found by query.
	 */
	@ManyToOne
	@JoinColumn(name = "co_vacinacao")
	private Vacinacao vacinacao;

	/**
	 * The column is named tp_ rather than co_, but it holds a TipoRegistroVacinacao id.
	 */
	@ManyToOne
	@JoinColumn(name = "tp_registro_vacinacao")
	private TipoRegistroVacinacao tipoRegistroVacinacao;

	@ManyToOne
	@JoinColumn(name = "co_imunobiologico")
	private Imunobiologico imunobiologico;

	@ManyToOne
	@JoinColumn(name = "co_estrategia_vacinacao")
	private EstrategiaVacinacao estrategiaVacinacao;

	@ManyToOne
	@JoinColumn(name = "co_grupo_atendimento")
	private GrupoAtendimento grupoAtendimento;

	@ManyToOne
	@JoinColumn(name = "co_dose_imunobiologico")
	private DoseImunobiologico doseImunobiologico;

	@ManyToOne
	@JoinColumn(name = "co_via_administracao")
	private ViaAdministracao viaAdministracao;

	@ManyToOne
	@JoinColumn(name = "co_local_aplicacao")
	private LocalAplicacao localAplicacao;

	/**
	 * Points at the batch row, which carries the lote and fabricante that the export test sets and
	 * reads back.
	 */
	@ManyToOne
	@JoinColumn(name = "co_imunobiologico_lote")
	private ImunobiologicoLote lote;

	@ManyToOne
	@JoinColumn(name = "co_cid10_motivo_indicacao")
	private Cid10 cid10MotivoIndicacao;

	@ManyToOne
	@JoinColumn(name = "co_cbo_prescritor")
	private Cbo cboPrescritor;

	/**
	 * Holds a date only, with no time of day.
	 */
	@Column(name = "dt_aplicacao")
	private LocalDate dataAplicacao;

	/**
	 * The three flags are boxed Booleans, so null is storable alongside true and false, and
	 * readers must handle null.
	 */
	@Column(name = "st_registro_anterior")
	private Boolean stRegistroAnterior;

	@Column(name = "st_aplicado_exterior")
	private Boolean stAplicadoExterior;

	@Column(name = "st_pesquisa_clinica")
	private Boolean stPesquisaClinica;

	@Column(name = "nu_anvisa_registro")
	private String anvisaNumeroRegistro;

	@Column(name = "ds_anvisa_protocolo_estudo")
	private String anvisaProtocoloEstudo;

	@Column(name = "ds_anvisa_protocolo_versao")
	private String anvisaProtocoloVersao;
}
