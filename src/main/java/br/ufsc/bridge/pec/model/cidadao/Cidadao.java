/*
 * JPA entity for a citizen, all in one table with the address embedded in it. It covers documents,
 * names, birth, sex and gender identity, race and ethnicity, parents, nationality, caregiver and
 * contact details. Most references are many-to-one links to catalog entities, and every column is
 * nullable in the mapping.
 */
package br.ufsc.bridge.pec.model.cidadao;

import br.ufsc.bridge.pec.model.endereco.Endereco;
import br.ufsc.bridge.pec.model.endereco.Localidade;
import br.ufsc.bridge.pec.model.endereco.Pais;
import br.ufsc.bridge.pec.model.enums.IdentidadeGeneroDbEnum;
import br.ufsc.bridge.pec.model.enums.Sexo;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.Setter;

/**
 * A citizen, with identity and address.
 */
@Getter
@Setter
@Entity
@Table(name = "tb_cidadao")
public class Cidadao {

	/**
	 * Generated by the database identity column, so it is null until the entity is persisted and
	 * flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "co_seq_cidadao")
	private Long id;

	/**
	 * CPF as text, so leading zeros are kept.
	 */
	@Column(name = "nu_cpf")
	private String cpf;

	/**
	 * The flag for having no CPF pairs with justificativaNaoPossuiCpf for the reason. The mapping
	 * does not tie the flag to cpf being empty.
	 */
	@Column(name = "st_nao_possui_cpf")
	private Boolean stNaoPossuiCpf;

	@ManyToOne
	@JoinColumn(name = "co_justificativa_nao_possui_cpf")
	private JustificativaNaoPossuiCpf justificativaNaoPossuiCpf;

	@Column(name = "nu_cns")
	private String cns;

	@Column(name = "nu_nis_pis_pasep")
	private String nisPisPasep;

	@Column(name = "no_cidadao")
	private String nome;

	@Column(name = "no_social")
	private String nomeSocial;

	/**
	 * TemporalType.DATE stores only the day, so any time part of the Date is dropped.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "dt_nascimento")
	private Date dataNascimento;

	/**
	 * Both enums are stored by constant name, so renaming a constant leaves existing rows
	 * unreadable.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "tp_sexo")
	private Sexo sexo;

	@Enumerated(EnumType.STRING)
	@Column(name = "tp_identidade_genero")
	private IdentidadeGeneroDbEnum identidadeGeneroDbEnum;

	@ManyToOne
	@JoinColumn(name = "co_raca_cor")
	private RacaCor racaCor;

	@ManyToOne
	@JoinColumn(name = "co_etnia")
	private Etnia etnia;

	/**
	 * Each parent name pairs with a flag for not knowing it. The two are independent nullable
	 * columns, and nothing clears the name when the flag is set.
	 */
	@Column(name = "no_mae")
	private String nomeMae;

	@Column(name = "st_desconhece_nome_mae")
	private Boolean desconheceNomeMae;

	@Column(name = "no_pai")
	private String nomePai;

	@Column(name = "st_desconhece_nome_pai")
	private Boolean desconheceNomePai;

	@Column(name = "ds_email")
	private String email;

	@ManyToOne
	@JoinColumn(name = "co_pais_nascimento")
	private Pais paisNascimento;

	@ManyToOne
	@JoinColumn(name = "co_localidade_nascimento")
	private Localidade localidadeNascimento;

	@ManyToOne
	@JoinColumn(name = "co_nacionalidade")
	private Nacionalidade nacionalidade;

	/**
	 * Day-only dates; any time part is dropped when stored.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "dt_entrada_brasil")
	private Date dataEntradaBrasil;

	@Temporal(TemporalType.DATE)
	@Column(name = "dt_naturalizacao")
	private Date dataNaturalizacao;

	@Column(name = "nu_portaria_naturalizacao")
	private String portariaNaturalizacao;

	@ManyToOne
	@JoinColumn(name = "co_tipo_cuidador")
	private TipoCuidador tipoCuidador;

	/**
	 * The caregiver's CNS is stored as text, separately from tipoCuidador and naoPossuiCuidador,
	 * and the mapping keeps no rule among the three.
	 */
	@Column(name = "nu_cns_cuidador")
	private String nuCNSCuidador;

	@Column(name = "st_nao_possui_cuidador")
	private Boolean naoPossuiCuidador;

	/**
	 * Embedded, so the address columns live in tb_cidadao itself, with their names set by
	 * Endereco's own mapping.
	 */
	@Embedded
	private Endereco endereco;

	@Column(name = "nu_telefone_residencial")
	private String telefoneResidencial;

	@Column(name = "nu_telefone_contato")
	private String telefoneContato;

	@Transient
	public boolean isEnderecoEmpty() {
		return endereco == null;
	}
}
