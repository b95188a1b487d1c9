/*
 * A Lombok bean that carries a citizen's data from the eligibility-form converter to the ACS save
 * command, keeping the stored Cidadao apart from the transport layout.
 */
package br.gov.bradebex.esus.cds.territorio.dto;

import br.ufsc.bridge.pec.model.enums.Sexo;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A citizen's identity and address as a form brings them; lookups by id or code.
 */
@Getter
@Setter
public class CidadaoEnderecoDto {

	private String cpf;
	private Boolean stNaoPossuiCpf;
	/**
	 * Fields ending in Id are primary keys that the save command turns into DAO references; null
	 * means no relation.
	 */
	private Long justificativaNaoPossuiCpfId;
	private String cns;
	private String nisPisPasep;
	private String nome;
	private String nomeSocial;
	private Date dataNascimento;
	private Sexo sexo;
	private Long racaCorId;
	private Long etniaId;
	private String nomeMae;
	private Boolean desconheceNomeMae;
	private String nomePai;
	private Boolean desconheceNomePai;
	private String email;
	private Long paisNascimentoId;
	/**
	 * An IBGE code resolved by LocalidadeService; an unknown code makes save throw before anything
	 * changes.
	 */
	private String ibgeMunicipioNascimento;
	private Long nacionalidadeId;
	private Date dataEntradaBrasil;
	private Date dataNaturalizacao;
	private String portariaNaturalizacao;
	private Long tipoCuidadorId;
	private String cnsCuidador;
	/** Null when the form brings no address. */
	private EnderecoDto endereco;

	@Getter
	@Setter
	public static class EnderecoDto {

		/**
		 * A DNE code matched against the street-type table; no match leaves the street type null.
		 */
		private String tipoLogradouroDne;
		private String logradouro;
		private String numero;
		private Boolean semNumero;
		private String complemento;
		private String bairro;
		private String pontoReferencia;
		private String ibgeMunicipio;
		private String cep;
		private String telefoneResidencial;
		private String telefoneContato;
	}
}
