/*
 * Maps one problem evolution tied to a professional attendance. Its situation is read twice from
 * the same column, once as an enum and once as the raw Integer.
 */
package br.gov.bradebex.esus.model.res;

import br.ufsc.bridge.pec.model.enums.SituacaoProblemaEnum;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * One evolution of a problem, recorded in a professional attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_problema_evolucao")
public class ProblemaEvolucao {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_problema_evolucao")
	private Long id;

	/**
	 * A plain value matched against Problema.coUnicoProblema; no relation is mapped.
	 */
	@Column(name = "co_unico_problema")
	private Long coUnicoProblema;

	@ManyToOne
	@JoinColumn(name = "co_atend_prof")
	private AtendimentoProfissional atendimentoProfissional;

	/**
	 * ORDINAL stores the constant's position in SituacaoProblemaEnum, so reordering its constants
	 * changes what stored rows mean.
	 */
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "co_situacao_problema")
	private SituacaoProblemaEnum situacao;

	/**
	 * A read-only copy of the ordinal above. Writes go only through situacao, and setting situacao
	 * does not refresh this field until the entity is reloaded. A situation at position 1 reads
	 * back here as 1.
	 */
	@Column(name = "co_situacao_problema", insertable = false, updatable = false)
	private Integer situacaoProblemaId;

	@Column(name = "co_unico_evolucao")
	private String codigoUnicoEvolucao;

	@Column(name = "co_sequencial_evolucao")
	private Long codigoSequencialEvolucao;

	@Column(name = "dt_inicio")
	private LocalDate dataInicio;

	@Column(name = "dt_fim")
	private LocalDate dataFim;

	@Column(name = "st_possui_ciap")
	private Boolean possuiCiap;

	@Column(name = "st_possui_cid")
	private Boolean possuiCid;
}
