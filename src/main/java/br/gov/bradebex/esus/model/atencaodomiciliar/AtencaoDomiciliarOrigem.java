/*
 * A home-care origin lookup row. Its id is assigned, not generated.
 */
package br.gov.bradebex.esus.model.atencaodomiciliar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Where a home-care citizen came from.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_ad_origem")
public class AtencaoDomiciliarOrigem {

	@Id
	@Column(name = "co_ad_origem")
	private Long id;
}
