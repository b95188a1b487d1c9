/*
 * Maps a record with a generated key and an eager link to its citizen, whose foreign key is also
 * exposed read-only.
 */
package br.gov.bradebex.esus.model.res;

import br.ufsc.bridge.pec.model.cidadao.Cidadao;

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
 * A citizen's record.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_prontuario")
public class Prontuario {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_prontuario")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_cidadao")
	private Cidadao cidadao;

	/**
	 * Uses the same column as cidadao, and only cidadao writes it, so after setCidadao this value
	 * changes only when the entity is reloaded.
	 */
	@Column(name = "co_cidadao", insertable = false, updatable = false)
	private Long cidadaoId;
}
