/*
 * Maps tb_lotacao, tying a professional, a CBO, a health unit and a team together through
 * many-to-one links under an identity key. Each foreign key column is mapped twice: the relation
 * writes it, and a Long copy marked neither insertable nor updatable only reads it, so queries can
 * use the id without loading the related entity.
 */
package br.ufsc.bridge.pec.model.lotacao;

import br.ufsc.bridge.pec.model.cbo.Cbo;
import br.ufsc.bridge.pec.model.equipe.Equipe;
import br.ufsc.bridge.pec.model.profissional.Profissional;
import br.ufsc.bridge.pec.model.unidadesaude.UnidadeSaude;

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
 * A professional working at a health unit, with a CBO and maybe a team.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_lotacao")
public class Lotacao {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_lotacao")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "co_prof")
	private Profissional profissional;

	/**
	 * Setting this field alone is never saved; set profissional instead.
	 */
	@Column(name = "co_prof", insertable = false, updatable = false)
	private Long profissionalId;

	@ManyToOne
	@JoinColumn(name = "co_cbo")
	private Cbo cbo;

	@Column(name = "co_cbo", insertable = false, updatable = false)
	private Long cboId;

	@ManyToOne
	@JoinColumn(name = "co_unidade_saude")
	private UnidadeSaude unidadeSaude;

	@Column(name = "co_unidade_saude", insertable = false, updatable = false)
	private Long unidadeSaudeId;

	@ManyToOne
	@JoinColumn(name = "co_equipe")
	private Equipe equipe;

	@Column(name = "co_equipe", insertable = false, updatable = false)
	private Long equipeId;
}
