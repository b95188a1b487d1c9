// Stand-in for the central server that receives transmitted records (a server that can't be had
// here). It accepts each POST /transmissao on a local port, keeps its body (the record's thrift
// bytes) in one file named by the X-Uuid header, and logs a line with the record's metadata.
// Start: java -cp target/classes centralizador.Centralizador <port> <folder>
package centralizador;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Centralizador {

	private Centralizador() {
	}

	public static void main(String[] args) throws IOException {
		int porta = Integer.parseInt(args[0]);
		Path pasta = Files.createDirectories(Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/transmissao", exchange -> receber(exchange, pasta));
		server.start();
		System.out.println("Centralizador ouvindo em 127.0.0.1:" + porta + ", registros em " + pasta);
	}

	private static void receber(HttpExchange exchange, Path pasta) throws IOException {
		try (InputStream corpo = exchange.getRequestBody()) {
			String uuid = exchange.getRequestHeaders().getFirst("X-Uuid");
			Files.write(pasta.resolve(uuid + ".thrift"), corpo.readAllBytes());
			System.out.println("Recebido tipo=" + exchange.getRequestHeaders().getFirst("X-Tipo-Dado") + " uuid=" + uuid
					+ " versao=" + exchange.getRequestHeaders().getFirst("X-Versao") + " cnes=" + exchange.getRequestHeaders().getFirst("X-Cnes")
					+ " ine=" + exchange.getRequestHeaders().getFirst("X-Ine") + " ibge=" + exchange.getRequestHeaders().getFirst("X-Ibge"));
			exchange.sendResponseHeaders(200, -1);
		} catch (IOException | RuntimeException e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}
}
