/*
 * Maps a lookup row by an assigned key; CuidadoCompartilhadoEvol references it twice, once for
 * classification and once for reclassification.
 */
package br.gov.bradebex.esus.model.res.cuidadocompartilhado;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A priority classification of shared care or a referral guide.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_classificacao_prioridade")
public class ClassificacaoPrioridade {

	@Id
	@Column(name = "co_classificacao_prioridade")
	private Long id;
}
