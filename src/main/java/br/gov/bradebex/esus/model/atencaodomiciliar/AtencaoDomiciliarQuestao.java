/*
 * Maps tb_ad_questao rows. Each version gets its own generated id, while coUnicoAdQuestao stays
 * the same across versions.
 */
package br.gov.bradebex.esus.model.atencaodomiciliar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A version of a home-care condition question; versions share coUnicoAdQuestao (status 1 = active).
 */
@Getter
@Setter
@Entity
@Table(name = "tb_ad_questao")
public class AtencaoDomiciliarQuestao {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_ad_questao")
	private Long id;

	/**
	 * Answers in AtencaoDomiciliarResposta point to this shared key, not to the generated id.
	 */
	@Column(name = "co_unico_ad_questao")
	private Long coUnicoAdQuestao;

	@Column(name = "co_situacao_presente")
	private Long situacaoPresente;

	@Column(name = "co_status")
	private Long status;
}
