// Stand-in for the withdrawal server, which can't be had here: a small working server on this
// machine. It accepts a POST with a well-formed email and a whole amount of cents, appends the
// request to its ledger file, prints it and answers 200; anything else gets 400.
// Start: java stubs/withdrawal/WithdrawalServer.java [port, 8765] [ledger, withdrawals.txt]
package withdrawal;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WithdrawalServer
{
	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File ledger = new File(args.length > 1 ? args[1] : "withdrawals.txt");
		start(port, ledger);
		System.out.println("withdrawal server on http://localhost:" + port + "/withdraw, ledger " + ledger);
	}

	public static HttpServer start(int port, final File ledger) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/withdraw", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
				{
					form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
			}
			String email = form.getOrDefault("email", "");
			String amount = form.getOrDefault("amount", "");
			boolean accepted = exchange.getRequestMethod().equals("POST")
					&& email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") && amount.matches("[1-9][0-9]*");
			String answer = "refused";
			if (accepted)
			{
				answer = "accepted";
				String line = System.currentTimeMillis() + " " + email + " " + amount;
				synchronized (ledger)
				{
					try (FileWriter out = new FileWriter(ledger, true))
					{
						out.write(line + "\n");
					}
				}
				System.out.println(line);
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(accepted ? 200 : 400, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
