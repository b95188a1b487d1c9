/*
 * Saves a FichaAvaliacaoElegibilidadeTransport on the path registered by @SavesAcs by passing its
 * citizen and address data to a dedicated save command. The transport is first turned into a DTO
 * by a converter held per instance. A fresh CidadaoEnderecoAvaliacaoElegibilidadeACSSaveCommand is
 * then built on each call from the six collaborators stored at construction, and its save does the
 * persisting. Nothing is kept between calls apart from those references.
 */
package br.gov.bradebex.esus.avaliacaoelegibilidade;

import br.gov.bradebex.esus.CidadaoService;
import br.gov.bradebex.esus.CrudService;
import br.gov.bradebex.esus.IPaisService;
import br.gov.bradebex.esus.LocalidadeService;
import br.gov.bradebex.esus.annotation.SavesAcs;
import br.gov.bradebex.esus.cds.territorio.converter.FichaAvaliacaoElegibilidadeTransportDtoConverter;
import br.gov.bradebex.esus.cds.transport.dto.avaliacaoelegibilidade.FichaAvaliacaoElegibilidadeTransport;
import br.gov.bradebex.esus.command.save.SaveCommand;
import br.ufsc.bridge.pec.backend.integration.ProcessamentoNucleoFamiliarEsusIntegrationService;
import br.ufsc.bridge.pec.data.DAO;

import com.obdelix.seriet10.common.business.exceptions.T10Exception;

import org.springframework.transaction.annotation.Transactional;

@SavesAcs(FichaAvaliacaoElegibilidadeTransport.class)
public class FichaAvaliacaoElegibilidadeTransportACSSaveCommand implements SaveCommand<FichaAvaliacaoElegibilidadeTransport> {
    
    private final DAO dao;
    private final CidadaoService cidadaoService;
    private final IPaisService iPaisService;
    private final CrudService crudService;
    private final ProcessamentoNucleoFamiliarEsusIntegrationService processamentoNucleoFamiliarEsusIntegrationService;
    private final LocalidadeService localidadeService;
    /**
     * Built here rather than injected, and used only to turn the transport into the
     * citizen-and-address DTO that the delegate expects.
     */
    private final FichaAvaliacaoElegibilidadeTransportDtoConverter transportToDtoConverter = new FichaAvaliacaoElegibilidadeTransportDtoConverter();
    
    
    @Override
    @Transactional
    public void save(FichaAvaliacaoElegibilidadeTransport transport) throws T10Exception
    {
        new CidadaoEnderecoAvaliacaoElegibilidadeACSSaveCommand(dao,
            cidadaoService, 
            iPaisService, 
            crudService, 
            processamentoNucleoFamiliarEsusIntegrationService, 
            localidadeService
        )
        .save(transportToDtoConverter.convertCidadaoEnderecoTransportToDto(transport));
    }

    /**
     * Only stores the references. None of them is checked for null here.
     */
    public FichaAvaliacaoElegibilidadeTransportACSSaveCommand(final DAO dao, 
                final CidadaoService cidadaoService, 
                final IPaisService iPaisService, 
                final CrudService crudService, 
                final ProcessamentoNucleoFamiliarEsusIntegrationService processamentoNucleoFamiliarEsusIntegrationService, 
                final LocalidadeService localidadeService)
    {
        this.dao = dao;
        this.cidadaoService = cidadaoService;
        this.iPaisService = iPaisService;
        this.crudService = crudService;
        this.processamentoNucleoFamiliarEsusIntegrationService = processamentoNucleoFamiliarEsusIntegrationService;
        this.localidadeService = localidadeService;
    }
}
