/*
 * Turns an eligibility form's CidadaoEnderecoDto into a stored Cidadao. save resolves the birth
 * and address municipalities, then finds or creates the citizen and overwrites its identity
 * fields. When the form has an address, save updates or rebuilds it, and finally persists the
 * citizen through CrudService. Foreign keys given as ids become DAO references through ref, while
 * municipalities and street types are queried by code.
 */
package br.gov.bradebex.esus.avaliacaoelegibilidade;

import static br.ufsc.bridge.pec.model.endereco.q4.QTipoLogradouro.tipoLogradouro;

import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.CrudService;
import br.gov.bradebex.esus.IPaisService;
import br.gov.bradebex.esus.LocalidadeService;
import br.gov.bradebex.esus.cds.territorio.dto.CidadaoEnderecoDto;
import br.ufsc.bridge.pec.backend.integration.ProcessamentoNucleoFamiliarEsusIntegrationService;
import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;
import br.ufsc.bridge.pec.model.cidadao.Etnia;
import br.ufsc.bridge.pec.model.cidadao.JustificativaNaoPossuiCpf;
import br.ufsc.bridge.pec.model.cidadao.Nacionalidade;
import br.ufsc.bridge.pec.model.cidadao.RacaCor;
import br.ufsc.bridge.pec.model.cidadao.TipoCuidador;
import br.ufsc.bridge.pec.model.endereco.Endereco;
import br.ufsc.bridge.pec.model.endereco.Localidade;

import com.obdelix.seriet10.common.business.exceptions.T10Exception;

/**
 * Writes a form's citizen and address on the citizen found by CPF, else by CNS, else on a new one.
 * The municipalities are looked up first, so an unknown one refuses the form before any change.
 */
public class CidadaoEnderecoAvaliacaoElegibilidadeACSSaveCommand {

	private final DAO dao;
	private final CidadaoService cidadaoService;
	private final IPaisService paisService;
	private final CrudService crudService;
	private final LocalidadeService localidadeService;

	public CidadaoEnderecoAvaliacaoElegibilidadeACSSaveCommand(DAO dao, CidadaoService cidadaoService, IPaisService paisService,
			CrudService crudService, ProcessamentoNucleoFamiliarEsusIntegrationService processamentoNucleoFamiliarEsusIntegrationService,
			LocalidadeService localidadeService) {
		this.dao = dao;
		this.cidadaoService = cidadaoService;
		this.paisService = paisService;
		this.crudService = crudService;
		this.localidadeService = localidadeService;
	}

	public void save(CidadaoEnderecoDto dto) throws T10Exception {
		CidadaoEnderecoDto.EnderecoDto enderecoDto = dto.getEndereco();
		// Resolved before the lookup and before any setter, so an unknown IBGE code throws here
		// and leaves an existing citizen untouched.
		Localidade municipioNascimento = municipio(dto.getIbgeMunicipioNascimento());
		Localidade municipio = enderecoDto == null ? null : municipio(enderecoDto.getIbgeMunicipio());

		// CPF takes precedence. If the CPF matches one citizen and the CNS another, the CPF match
		// is the one updated, and it receives the form's CNS. A blank key skips its query.
		Cidadao cidadao = cidadaoService.getCidadaoByCpf(dto.getCpf());
		if (cidadao == null) {
			cidadao = cidadaoService.getCidadaoByCns(dto.getCns());
		}
		if (cidadao == null) {
			cidadao = new Cidadao();
		}
		// Every field is overwritten with the form's value, nulls included, so a field the form
		// leaves empty is cleared on an existing citizen.
		cidadao.setCpf(dto.getCpf());
		cidadao.setStNaoPossuiCpf(dto.getStNaoPossuiCpf());
		cidadao.setJustificativaNaoPossuiCpf(ref(JustificativaNaoPossuiCpf.class, dto.getJustificativaNaoPossuiCpfId()));
		cidadao.setCns(dto.getCns());
		cidadao.setNisPisPasep(dto.getNisPisPasep());
		cidadao.setNome(dto.getNome());
		cidadao.setNomeSocial(dto.getNomeSocial());
		cidadao.setDataNascimento(dto.getDataNascimento());
		cidadao.setSexo(dto.getSexo());
		cidadao.setRacaCor(ref(RacaCor.class, dto.getRacaCorId()));
		cidadao.setEtnia(ref(Etnia.class, dto.getEtniaId()));
		cidadao.setNomeMae(dto.getNomeMae());
		cidadao.setDesconheceNomeMae(dto.getDesconheceNomeMae());
		cidadao.setNomePai(dto.getNomePai());
		cidadao.setDesconheceNomePai(dto.getDesconheceNomePai());
		cidadao.setEmail(dto.getEmail());
		cidadao.setPaisNascimento(paisService.getPais(dto.getPaisNascimentoId()));
		cidadao.setLocalidadeNascimento(municipioNascimento);
		cidadao.setNacionalidade(ref(Nacionalidade.class, dto.getNacionalidadeId()));
		cidadao.setDataEntradaBrasil(dto.getDataEntradaBrasil());
		cidadao.setDataNaturalizacao(dto.getDataNaturalizacao());
		cidadao.setPortariaNaturalizacao(dto.getPortariaNaturalizacao());
		cidadao.setTipoCuidador(ref(TipoCuidador.class, dto.getTipoCuidadorId()));
		cidadao.setNuCNSCuidador(dto.getCnsCuidador());

		if (enderecoDto != null) {
			// An existing non-empty address is updated in place; otherwise a new Endereco is built
			// and attached.
			Endereco endereco = cidadao.isEnderecoEmpty() ? new Endereco() : cidadao.getEndereco();
			// A DNE code with no matching street type gives null rather than an error, unlike a
			// municipality.
			endereco.setTipoLogradouro(enderecoDto.getTipoLogradouroDne() == null ? null
					: dao.queryFactory().selectFrom(tipoLogradouro).where(tipoLogradouro.dne.eq(enderecoDto.getTipoLogradouroDne())).fetchFirst());
			endereco.setLogradouro(enderecoDto.getLogradouro());
			endereco.setNumero(enderecoDto.getNumero());
			endereco.setSemNumero(enderecoDto.getSemNumero());
			endereco.setComplemento(enderecoDto.getComplemento());
			endereco.setBairro(enderecoDto.getBairro());
			endereco.setPontoReferencia(enderecoDto.getPontoReferencia());
			endereco.setCep(enderecoDto.getCep());
			endereco.setMunicipio(municipio);
			cidadao.setEndereco(endereco);
			// The phones are set inside the address branch, so a form without an address keeps the
			// citizen's current phones.
			cidadao.setTelefoneResidencial(enderecoDto.getTelefoneResidencial());
			cidadao.setTelefoneContato(enderecoDto.getTelefoneContato());
		}
		crudService.save(cidadao);
	}

	private Localidade municipio(String ibge) throws T10Exception {
		if (ibge == null) {
			return null;
		}
		// A null code means none was given; a code with no municipality throws a T10Exception that
		// carries the code in its message.
		Localidade localidade = localidadeService.getByIbge(ibge);
		if (localidade == null) {
			throw new T10Exception("Município de código IBGE " + ibge + " não encontrado.");
		}
		return localidade;
	}

	/**
	 * A null id gives null, which clears the relation; otherwise the result is the DAO's reference
	 * of that type for the id.
	 */
	private <T> T ref(Class<T> type, Long id) {
		return id == null ? null : dao.getReference(type, id);
	}
}
