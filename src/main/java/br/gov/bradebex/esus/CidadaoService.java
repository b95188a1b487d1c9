package br.gov.bradebex.esus;

import br.ufsc.bridge.pec.data.DAO;
import br.ufsc.bridge.pec.model.cidadao.Cidadao;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CidadaoService {

	private final DAO dao;

	/** Null when there is no such citizen. */
	public Cidadao getCidadaoById(Long id) {
		return id == null ? null : dao.find(Cidadao.class, id);
	}
}
