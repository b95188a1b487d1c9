/*
 * Copies the citizen and address fields of a FichaAvaliacaoElegibilidadeTransport into a
 * CidadaoEnderecoDto, field by field and without lookups. The ACS save command resolves the ids
 * and codes later. The class holds no state, so one instance can be reused.
 */
package br.gov.bradebex.esus.cds.territorio.converter;

import br.gov.bradebex.esus.cds.territorio.dto.CidadaoEnderecoDto;
import br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade.FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.cds.transport.dto.common.EnderecoLocalPermanenciaTransport;
import br.ufsc.bridge.pec.model.enums.Sexo;

import java.util.Arrays;

/**
 * Takes the citizen and address sections of an eligibility form.
 */
public class FichaAvaliacaoElegibilidadeTransportDtoConverter {

	public CidadaoEnderecoDto convertCidadaoEnderecoTransportToDto(FichaAvaliacaoElegibilidadeTransport transport) {
		CidadaoEnderecoDto dto = new CidadaoEnderecoDto();
		dto.setCpf(transport.getCpfCidadao());
		dto.setStNaoPossuiCpf(transport.getStCidadaoNaoPossuiCpf());
		// Justification, race, ethnicity, country, nationality and caregiver type pass through as
		// ids, and the birth municipality as an IBGE code.
		dto.setJustificativaNaoPossuiCpfId(transport.getJustificativaCidadaoNaoPossuiCpf());
		dto.setCns(transport.getCnsCidadao());
		dto.setNisPisPasep(transport.getNumeroNisPisPasep());
		dto.setNome(transport.getNomeCidadao());
		dto.setNomeSocial(transport.getNomeSocialCidadao());
		dto.setDataNascimento(transport.getDataNascimentoCidadao());
		// Sex is the Sexo constant whose id equals the transport's code. A missing or unknown code
		// gives null, which the save command then writes onto the citizen.
		dto.setSexo(Arrays.stream(Sexo.values()).filter(s -> s.getId().equals(transport.getSexoCidadao())).findFirst().orElse(null));
		dto.setRacaCorId(transport.getRacaCorCidadao());
		dto.setEtniaId(transport.getEtnia());
		dto.setNomeMae(transport.getNomeMaeCidadao());
		dto.setDesconheceNomeMae(transport.getDesconheceNomeMae());
		dto.setNomePai(transport.getNomePaiCidadao());
		dto.setDesconheceNomePai(transport.getDesconheceNomePai());
		dto.setEmail(transport.getEmailCidadao());
		dto.setPaisNascimentoId(transport.getPaisNascimento());
		dto.setIbgeMunicipioNascimento(transport.getCodigoIbgeMunicipioNascimento());
		dto.setNacionalidadeId(transport.getNacionalidadeCidadao());
		dto.setDataEntradaBrasil(transport.getDtEntradaBrasil());
		dto.setDataNaturalizacao(transport.getDtNaturalizacao());
		dto.setPortariaNaturalizacao(transport.getPortariaNaturalizacao());
		dto.setTipoCuidadorId(transport.getCuidadorCidadao());
		dto.setCnsCuidador(transport.getCnsCuidador());
		EnderecoLocalPermanenciaTransport endereco = transport.getEndereco();
		// The address DTO exists only when the form has an address section; when it is null, the
		// save command leaves the citizen's address and phones alone.
		if (endereco != null) {
			CidadaoEnderecoDto.EnderecoDto enderecoDto = new CidadaoEnderecoDto.EnderecoDto();
			enderecoDto.setTipoLogradouroDne(endereco.getTipoLogradouroNumeroDne());
			enderecoDto.setLogradouro(endereco.getNomeLogradouro());
			enderecoDto.setNumero(endereco.getNumero());
			enderecoDto.setSemNumero(endereco.getStSemNumero());
			enderecoDto.setComplemento(endereco.getComplemento());
			enderecoDto.setBairro(endereco.getBairro());
			enderecoDto.setPontoReferencia(endereco.getPontoReferencia());
			enderecoDto.setIbgeMunicipio(endereco.getCodigoIbgeMunicipio());
			enderecoDto.setCep(endereco.getCep());
			// The phones travel inside the address DTO, so a form without an address section
			// carries no phones.
			enderecoDto.setTelefoneResidencial(endereco.getTelefoneResidencia());
			enderecoDto.setTelefoneContato(endereco.getTelefoneContato());
			dto.setEndereco(enderecoDto);
		}
		return dto;
	}
}
