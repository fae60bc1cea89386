/*
 * Command-line driver that reads a selection YAML file and runs one of four jobs on it through a
 * fresh Cymbals instance, printing the result to standard output. The first argument names the job
 * and the second is the file path. Only select reads a third argument, a JDBC URL.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import ru.brivaren.celesta.CallContext;
import ru.brivaren.cymbals.Cymbals;
import ru.brivaren.cymbals.data.ModelMetaData;
import ru.brivaren.cymbals.utils.Maps;
import ru.brivaren.cymbals.utils.Serializer;

/**
 * Пример вызова Cymbals в роли Celesta.
 * Аргументы: select|query|meta|validate, путь к файлу Селекшена, для select ещё JDBC URL.
 */
public class CymbalsExample {

    public static void main(String[] args) throws Exception {
        // The whole file is decoded as UTF-8 before the job is chosen, so a missing path fails
        // even for an unknown job.
        String yaml = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        Cymbals cymbals = Cymbals.create();
        switch (args[0]) {
            case "select":
                // The connection is opened per run, wrapped in a CallContext and closed by
                // try-with-resources once select returns.
                try (Connection conn = DriverManager.getConnection(args[2])) {
                    System.out.println(cymbals.select(new CallContext(conn), yaml));
                }
                break;
            case "query":
                System.out.println(cymbals.query(yaml));
                break;
            case "meta":
                ModelMetaData meta = cymbals.meta(yaml);
                // Maps.of keeps members before attributes in the printed YAML.
                System.out.println(Serializer.modelToYaml(
                        Maps.of("members", meta.getMembers(), "attributes", meta.getAttributes())));
                break;
            case "validate":
                System.out.println(cymbals.validate(yaml));
                break;
            default:
                throw new IllegalArgumentException("Unknown job: " + args[0]);
        }
    }

}
