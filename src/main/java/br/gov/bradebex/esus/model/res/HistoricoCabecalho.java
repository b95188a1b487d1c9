/*
 * Maps one history header row. Every reference, including record, kinds, turn and parent, is kept
 * as a raw id or code string rather than as an entity link, so readers must resolve those ids
 * themselves. Only the presentation type is converted, and it becomes an enum by its ordinal.
 */
package br.gov.bradebex.esus.model.res;

import br.gov.bradebex.esus.enums.HistoricoTipoAtendimentoOrigemEnum;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a citizen's CDS history: who attended, where, when and how, under the form's uuid.
 * Entries joined by the concatenation point at the earliest of them (coHistoricoCabecalhoPai).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_historico_cabecalho")
public class HistoricoCabecalho {

	/**
	 * Generated by the database on insert, so it is null before the first flush.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_historico_cabecalho")
	private Long id;

	@Column(name = "co_unico_registro")
	private String coUnicoRegistro;

	@Column(name = "co_origem_atendimento")
	private Long coOrigemAtendimento;

	@Column(name = "co_tipo_atendimento")
	private Long coTipoAtendimento;

	@Column(name = "co_subtipo_atendimento")
	private Long coSubtipoAtendimento;

	/**
	 * Stored as the constant's position in HistoricoTipoAtendimentoOrigemEnum, so reordering or
	 * inserting constants changes what existing rows mean.
	 */
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "co_tipo_apresentacao")
	private HistoricoTipoAtendimentoOrigemEnum coTipoApresentacao;

	@Column(name = "nu_cpf_cns_cidadao")
	private String nuCpfCnsCidadao;

	@Column(name = "co_prontuario")
	private Long coProntuario;

	/**
	 * TIMESTAMP keeps the time of day, unlike the date-only columns mapped elsewhere in this
	 * package.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "dt_atendimento")
	private Date dtAtendimento;

	@Column(name = "co_turno")
	private Long coTurno;

	@Column(name = "nu_cns_profissional")
	private String nuCnsProfissional;

	@Column(name = "nu_cbo_profissional")
	private String nuCboProfissional;

	@Column(name = "nu_cnes")
	private String nuCnes;

	@Column(name = "nu_ine")
	private String nuIne;

	@Column(name = "co_ibge_municipio")
	private String coIbgeMunicipio;

	@Column(name = "nu_cpf_estagiario")
	private String nuCpfEstagiario;

	@Column(name = "nu_cbo_estagiario")
	private String nuCboEstagiario;

	/**
	 * A plain id, not a relation: JPA neither checks nor loads the parent, so reaching it takes a
	 * separate lookup by this value.
	 */
	@Column(name = "co_historico_cabecalho_pai")
	private Long coHistoricoCabecalhoPai;
}
