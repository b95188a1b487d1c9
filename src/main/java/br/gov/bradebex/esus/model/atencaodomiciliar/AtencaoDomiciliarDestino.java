/*
 * A home-care destination lookup row. Its id is assigned, not generated.
 */
package br.gov.bradebex.esus.model.atencaodomiciliar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * The outcome (conduct) of a home-care attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_ad_destino")
public class AtencaoDomiciliarDestino {

	@Id
	@Column(name = "co_ad_destino")
	private Long id;
}
