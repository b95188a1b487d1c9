/*
 * Works in nested loops: for each service, one loader chosen by version, then each id window, then
 * each unsent record. Every record is loaded and posted in its own transaction. The ids that
 * succeed in a window are then marked together in a separate transaction. A record failure skips
 * only that record, while a lookup or paging failure skips the rest of that service.
 */
package br.gov.bradebex.esus.transport.transmissible;

import br.gov.braretro.common.utils.ThriftSerialize;
import br.gov.bradebex.esus.cds.transport.generated.converter.ThriftPropertyConverter;
import br.gov.bradebex.esus.transport.transmissible.loader.TransmissibleLoaderRegistry;
import br.gov.bradebex.esus.util.MinMaxPagination;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.thrift.TBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Sends the pending records of every TransmissibleService to the central server
 * (bridge.centralizador.url), in the layout of its version (bridge.centralizador.versao): each
 * record is loaded by the registry's loader, its transport XTransport serialized as the thrift
 * struct XThrift (or that of the nearest superclass that has one), and posted with its metadata; the ids sent are marked. A record that fails to load
 * or send is logged and stays unsent. The start runs one pass when an address is set.
 */
@Service
public class TransmissaoService {

	private static final Logger log = LoggerFactory.getLogger(TransmissaoService.class);
	/**
	 * Prefix joined with a transport's simple name to form the thrift class name.
	 */
	private static final String PACOTE_THRIFT = "br.gov.bradebex.esus.cds.transport.generated.thrift.pec.";

	/**
	 * Every TransmissibleService bean, visited in the order Spring supplies them.
	 */
	private final List<TransmissibleService> services;
	private final TransmissibleLoaderRegistry registry;
	private final TransactionTemplate tx;
	private final HttpClient http = HttpClient.newHttpClient();

	/**
	 * Empty by default, which keeps iniciar from transmitting.
	 */
	@Value("${bridge.centralizador.url:}")
	private String url;

	@Value("${bridge.centralizador.versao:8.7.0}")
	private String versao;

	public TransmissaoService(List<TransmissibleService> services, TransmissibleLoaderRegistry registry, TransactionTemplate tx) {
		this.services = services;
		this.registry = registry;
		this.tx = tx;
	}

	@EventListener(ApplicationReadyEvent.class)
	public void iniciar() {
		if (!url.isEmpty()) {
			transmitir();
		}
	}

	public void transmitir() {
		for (TransmissibleService service : services) {
			try {
				// Throws IllegalArgumentException when no loader fits the version; the catch below
				// logs it and moves on to the next service.
				TransmissibleLoader<?> loader = registry.getLoader(service.getLoaderEnum(), versao);
				// Casts the untyped pagination result; a different type throws ClassCastException,
				// which is caught below and skips this service.
				for (MinMaxPagination.FromTo pagina : (MinMaxPagination) service.minMaxPagination()) {
					// Collected per window, so each window's successes are marked even if a later
					// window fails.
					List<Long> enviados = new ArrayList<>();
					for (TransmissibleDto dto : service.loadNotEnviado(pagina.from, pagina.to)) {
						if (enviar(service, loader, dto)) {
							enviados.add(dto.getIdDado());
						}
					}
					if (!enviados.isEmpty()) {
						// Runs after every record of the window has been tried, in its own
						// transaction, separate from the per-record ones.
						tx.executeWithoutResult(status -> service.updateEnviado(enviados));
					}
				}
			} catch (RuntimeException e) {
				log.error("Transmissão de " + service.getLoaderEnum() + " interrompida", e);
			}
		}
	}

	/**
	 * Loads and sends in one transaction, so what the load writes (the RNDS marks of an attendance)
	 * is rolled back when the send fails.
	 */
	private boolean enviar(TransmissibleService service, TransmissibleLoader<?> loader, TransmissibleDto dto) {
		try {
			// Both helpers wrap checked exceptions in IllegalStateException. The failure therefore
			// leaves the lambda as a runtime exception, and the template rolls the transaction
			// back.
			tx.executeWithoutResult(status -> postar(service, dto, carregar(loader, dto.getIdDado())));
			return true;
		} catch (RuntimeException e) {
			log.error("Registro " + dto.getUuid() + " não enviado", e);
			return false;
		}
	}

	private void postar(TransmissibleService service, TransmissibleDto dto, Object transport) {
		try {
			// Posts to the address plus /transmissao with the metadata as headers; a null version,
			// cnes, ine or ibge is sent as an empty string.
			HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/transmissao"))
					.header("X-Tipo-Dado", String.valueOf(service.getTipoDado()))
					.header("X-Uuid", dto.getUuid())
					.header("X-Versao", Objects.toString(dto.getVersao(), ""))
					.header("X-Cnes", Objects.toString(dto.getCnes(), ""))
					.header("X-Ine", Objects.toString(dto.getIne(), ""))
					.header("X-Ibge", Objects.toString(dto.getIbge(), ""))
					.POST(HttpRequest.BodyPublishers.ofByteArray(serializar(transport)))
					.build();
			int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
			// Integer division keeps the hundreds digit: 200 and 204 give 2 and pass, while 302
			// gives 3 and 500 gives 5, and both throw.
			if (status / 100 != 2) {
				throw new IllegalStateException("resposta " + status + " do centralizador");
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Object carregar(TransmissibleLoader<?> loader, Long id) {
		try {
			return loader.load(id);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static byte[] serializar(Object transport) throws Exception {
		// Converts the transport into an instance of the matching thrift class, then encodes it
		// with the binary protocol.
		return ThriftSerialize.serializeBinaryProtocol(ThriftPropertyConverter.toThrift(transport, thrift(transport.getClass())));
	}

	@SuppressWarnings("rawtypes")
	private static Class<? extends TBase> thrift(Class<?> transport) throws ClassNotFoundException {
		try {
			// For example, FichaVacinacaoMasterTransport becomes PACOTE_THRIFT plus
			// FichaVacinacaoMasterThrift. Only a trailing Transport is replaced, and a class that
			// is found but is not a TBase throws ClassCastException.
			return Class.forName(PACOTE_THRIFT + transport.getSimpleName().replaceFirst("Transport$", "Thrift")).asSubclass(TBase.class);
		} catch (ClassNotFoundException e) {
			// At a class directly under Object the search stops, and the original
			// ClassNotFoundException propagates.
			if (transport.getSuperclass() == Object.class) {
				throw e;
			}
			// A transport subclass without its own struct falls back to its parent's, so a
			// subclass of EsusPecAtendimentoTransport resolves to EsusPecAtendimentoThrift.
			return thrift(transport.getSuperclass());
		}
	}
}
