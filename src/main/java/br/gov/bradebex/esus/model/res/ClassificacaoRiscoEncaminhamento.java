/*
 * A risk classification lookup row for referrals. Its id is assigned, not generated.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The risk classification of a referral.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_classificacao_risco")
public class ClassificacaoRiscoEncaminhamento {

	@Id
	@Column(name = "co_classificacao_risco")
	private Long id;
}
