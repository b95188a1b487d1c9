/*
 * A conduct lookup row, reached by attendances and referral conducts. Its id is assigned, not
 * generated.
 */
package br.gov.bradebex.esus.model.res;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A conduct (outcome) of an individual attendance.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_cds_conduta")
public class CdsConduta {

	@Id
	@Column(name = "co_cds_conduta")
	private Long id;
}
