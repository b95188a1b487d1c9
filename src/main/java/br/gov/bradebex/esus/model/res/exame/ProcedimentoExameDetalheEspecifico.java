/*
 * Maps a detail row of which only the database-generated key is mapped; ExameRequisitado reaches
 * it through co_proced_exame_detalhe.
 */
package br.gov.bradebex.esus.model.res.exame;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The specific result detail of an exam.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_proced_exame_detalhe")
public class ProcedimentoExameDetalheEspecifico {

	/**
	 * IDENTITY leaves the id null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_proced_exame_detalhe")
	private Long id;
}
