/*
 * Runs a local-socket service that answers XML requests by reading and changing the app's SQLite
 * databases and replying with XML text. create builds an instance, which binds a LocalServerSocket
 * and starts a listener thread around a ConnectionAcceptor; the package-level static helpers at
 * the end expose the socket, request handling and closing to other code in the package.
 * processRequest parses a request and reads a numeric command, and executeCommand routes it to an
 * existence check, a table listing, a record listing, a raw query, an insert or an update. Each
 * handler that touches a database opens it, builds a fresh DOM response, closes cursor or
 * statement and database in finally blocks, and serialises the document to a string. Element
 * names, queries, log tags and messages all come from the STRINGS table, filled once in the static
 * initializer.
 */
package com.welsalio.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.LocalServerSocket;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SqlScoutServer {
    /**
     * Assigned once in the static initializer through decode, before any instance exists.
     */
    public static final String LOG_TAG;
    private final Context context;
    /**
     * Stays null if binding fails in the constructor; setServerSocket can replace it later.
     */
    private LocalServerSocket serverSocket;

    public static int counter = 0;

    // Decoded string constants (tags, element names, queries, messages)
    private static final String[] STRINGS;

    static {
        LOG_TAG = decode("");

        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""
        };

        // The loop is bounded by this length, so the encoded array must hold at least 42 entries
        // or the initializer throws.
        String[] strings = new String[42];

        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode(encoded[index]);
        }

        STRINGS = strings;
    }

    // Reverses the XOR obfuscation applied to the string constants
    private static String decode(String encoded) {
        // toCharArray yields a separate array, so rewriting it in place leaves the argument
        // unchanged.
        char[] chars = encoded.toCharArray();

        for (int index = 0; index < chars.length; index++) {
            int key;

            // The key cycles with period five by character position: position 7 gives 7 % 5 = 2
            // and key 71, position 9 gives 4 and key 77. XOR is its own inverse, so the same key
            // sequence applied twice restores the input.
            switch (index % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 77;
                    break;
            }

            chars[index] = (char) (chars[index] ^ key);
        }

        // Interning makes equal results share one canonical String instance.
        return new String(chars).intern();
    }

    /**
     * The new instance is not returned; after construction it is reachable through the listener
     * thread that received it.
     */
    public static void create(@NonNull Context context, @NonNull String socketName) {
        new SqlScoutServer(context, socketName);

        if (counter != 0) {
            ControlFlag.value++;
        }
    }

    private SqlScoutServer(@NonNull Context context, @NonNull String socketName) {
        this.context = context;

        // The bound name is a fixed prefix followed by the caller's name, while the failure log
        // below reports only the caller's part.
        String absoluteSocketName = STRINGS[11] + socketName;

        try {
            // LocalServerSocket(String) binds in the Linux abstract namespace, so no file is
            // created.
            serverSocket = new LocalServerSocket(absoluteSocketName);

            // The info message is written only when Log.isLoggable allows INFO for the checked
            // tag.
            if (Log.isLoggable(STRINGS[13], Log.INFO)) {
                Log.i(STRINGS[10], String.format(STRINGS[15], absoluteSocketName));
            }
        } catch (IOException e) {
            Log.e(STRINGS[14], String.format(STRINGS[12], socketName), e);
        }

        // Listening starts whether or not binding succeeded; on failure serverSocket keeps its
        // null default.
        startListening();
    }

    private void startListening() {
        try {
            // Catching Throwable means a failure to create or start the thread is only logged, and
            // construction still completes.
            Thread listener = new Thread(new ConnectionAcceptor(this, null));
            listener.start();
        } catch (Throwable t) {
            Log.i(STRINGS[0], STRINGS[1], t);
        }
    }

    @NonNull
    private String processRequest(@NonNull String xmlRequest) {
        // The reader is closed by closeAll in the finally block on every path, including errors.
        StringReader stringReader = new StringReader(xmlRequest);

        try {
            InputSource source = new InputSource(stringReader);

            // A new factory and builder per request, so no parser state is shared between
            // requests.
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Document document = documentBuilder.parse(source);

            Element root = document.getDocumentElement();

            // The command must be the root's very first child node; whitespace text between the
            // root tag and the command element makes this name check fail and yields the default
            // response.
            if (STRINGS[21].equals(root.getNodeName())) {
                Node commandNode = root.getChildNodes().item(0);

                if (STRINGS[19].equals(commandNode.getNodeName())) {
                    // The command text is parsed as a decimal int, e.g. "3" selects case 0x03;
                    // non-numeric text throws NumberFormatException, which the catch below turns
                    // into an error response.
                    return executeCommand(Integer.parseInt(commandNode.getTextContent()), root);
                }
            }

            return defaultResponse();
        } catch (Throwable e) {
            String message = e.getMessage();

            try {
                return buildErrorResponse(message);
            } catch (Throwable e2) {
                // Fixed reply used when even the error document cannot be built or serialised.
                return STRINGS[20];
            }
        } finally {
            closeAll(stringReader);
        }
    }

    @NonNull
    private String executeCommand(int command,
                                  @NonNull Element rootElement) throws TransformerException, ParserConfigurationException {
        // Expected child layout: index 0 command, 1 database name, 2 command-specific query
        // element, 3 optional parameters.
        NodeList commandChildren = rootElement.getChildNodes();

        // The database element is required for every command, including the existence check.
        String database = readCdataChild(commandChildren);

        if (database == null) {
            return defaultResponse();
        }

        switch (command) {
            case 0x01: {
                // Existence is an exact, case-sensitive match against the names the context
                // reports; a match gives the empty-element response, no match gives the default
                // response, so the two replies differ.
                String[] databaseList = context.databaseList();

                for (String databaseName : databaseList) {
                    if (databaseName.equals(database)) {
                        return buildEmptyResponse();
                    }
                }

                return defaultResponse();
            }

            case 0x02:
                return listTables(database);

            case 0x03: {
                // Each query command demands its own element name at index 2; a mismatch returns
                // the default response rather than an error.
                Node queryNode = commandChildren.item(2);

                if (!STRINGS[37].equals(queryNode.getNodeName())) {
                    return defaultResponse();
                }

                String queryText = readCdataText(queryNode);

                // Only null is rejected here, not empty text, because the text is appended to a
                // fixed query prefix in appendRecords.
                return queryText == null ? defaultResponse() : queryDatabase(database, queryText);
            }

            case 0x04: {
                Node queryNode = commandChildren.item(2);

                if (!STRINGS[36].equals(queryNode.getNodeName())) {
                    return defaultResponse();
                }

                String queryText = readCdataText(queryNode);

                // Raw queries must be non-empty CDATA; null or empty text gives the default
                // response.
                return queryText == null || queryText.isEmpty() ? defaultResponse() : executeQuery(database, queryText);
            }

            case 0x05: {
                Node queryNode = commandChildren.item(2);

                if (!STRINGS[35].equals(queryNode.getNodeName())) {
                    return defaultResponse();
                }

                String queryText = readCdataText(queryNode);

                if (queryText == null || queryText.isEmpty()) {
                    return defaultResponse();
                }

                // With exactly three children getLength is 3, so no parameter node is passed and
                // the statement runs with nothing bound.
                Node queryParams = commandChildren.getLength() >= 4 ? commandChildren.item(3) : null;

                return executeInsert(database, queryText, queryParams);
            }

            case 0x06: {
                Node queryNode = commandChildren.item(2);

                if (!STRINGS[34].equals(queryNode.getNodeName())) {
                    return defaultResponse();
                }

                String queryText = readCdataText(queryNode);

                if (queryText == null || queryText.isEmpty()) {
                    return defaultResponse();
                }

                Node queryParams = commandChildren.getLength() >= 4 ? commandChildren.item(3) : null;

                return executeUpdate(database, queryText, queryParams);
            }

            default:
                return defaultResponse();
        }
    }

    @Nullable
    private String readCdataChild(@NonNull NodeList list) {
        // Reads the second child; with fewer than two children item returns null and the name
        // lookup throws, which processRequest reports as an error.
        Node child = list.item(1);

        if (!STRINGS[18].equals(child.getNodeName())) {
            return null;
        }

        return readCdataText(child);
    }

    @Nullable
    private String readCdataText(@NonNull Node node) {
        // Only the first child counts: a plain text node or element there makes the result null,
        // which callers turn into the default response.
        Node textNode = node.getFirstChild();

        if (!(textNode instanceof CDATASection)) {
            return null;
        }

        return textNode.getTextContent();
    }

    @NonNull
    private String buildEmptyResponse() throws ParserConfigurationException, TransformerException {
        // The existence reply is just the standard root with one empty marker element.
        Element documentRootElement = newDocumentRoot();

        Document document = documentRootElement.getOwnerDocument();

        Element emptyElement = document.createElement(STRINGS[16]);

        documentRootElement.appendChild(emptyElement);

        return documentToString(document);
    }

    @NonNull
    private String listTables(@NonNull String dbPath) throws ParserConfigurationException, TransformerException {
        Element rootElement = newDocumentRoot();
        Document document = rootElement.getOwnerDocument();

        Element tablesElement = document.createElement(STRINGS[32]);

        rootElement.appendChild(tablesElement);

        SQLiteDatabase db = openDatabase(dbPath);

        try {
            // The fixed listing query takes exactly one bound ? argument, and column 0 of each row
            // holds the table name.
            Cursor cursor = db.rawQuery(STRINGS[30], new String[]{
                    STRINGS[31]
            });

            try {
                while (cursor.moveToNext()) {
                    String tableName = cursor.getString(0);

                    // The braces only group the statements that fill this element; they add no
                    // scope rule.
                    Element tableElement = document.createElement(STRINGS[33]); {
                        tablesElement.appendChild(tableElement);

                        tableElement.appendChild(document.createCDATASection(tableName));
                    }
                }
            } finally {
                // The cursor is closed before the database by the nested finally blocks, even when
                // reading a row throws.
                cursor.close();
            }
        } finally {
            db.close();
        }

        // Zero rows still yield the empty tables container.
        return documentToString(document);
    }

    @NonNull
    private String queryDatabase(@NonNull String dbPath,
                                 @NonNull String queryString) throws ParserConfigurationException, TransformerException {
        Element rootElement = newDocumentRoot();
        Document document = rootElement.getOwnerDocument();

        appendRecords(dbPath, queryString, rootElement);

        return documentToString(document);
    }

    private void appendRecords(@NonNull String dbPath,
                               @NonNull String queryString,
                               @NonNull Element actionResponseElement) {
        Document document = actionResponseElement.getOwnerDocument();

        Element pagesElement = document.createElement(STRINGS[23]);
        actionResponseElement.appendChild(pagesElement);

        SQLiteDatabase db = openDatabase(dbPath);

        try {
            // The request text is concatenated directly after the fixed prefix, so the client
            // supplies the rest of the statement.
            String query = STRINGS[26] + queryString;

            Cursor cursor = db.rawQuery(query, null);

            try {
                while (cursor.moveToNext()) {
                    // Columns 1, 2, 3 and 5 are read while 0 and 4 are skipped, so the result
                    // needs at least six columns or getString throws.
                    String id = cursor.getString(1);
                    String name = cursor.getString(2);
                    String className = cursor.getString(3);
                    String params = cursor.getString(5);

                    Element actionElement = document.createElement(STRINGS[25]);
                    pagesElement.appendChild(actionElement);
                    {
                        Element typeElement = document.createElement(STRINGS[27]);
                        actionElement.appendChild(typeElement);
                        {
                            // Id and name go in CDATA sections, while class name and params go in
                            // text nodes that the serializer escapes.
                            typeElement.appendChild(document.createCDATASection(id));
                        }

                        Element nameElement = document.createElement(STRINGS[24]);
                        actionElement.appendChild(nameElement);
                        {
                            nameElement.appendChild(document.createCDATASection(name));
                        }

                        Element classNameElement = document.createElement(STRINGS[28]);
                        actionElement.appendChild(classNameElement);
                        {
                            classNameElement.appendChild(document.createTextNode(className));
                        }

                        Element paramsElement = document.createElement(STRINGS[22]);
                        actionElement.appendChild(paramsElement);
                        {
                            paramsElement.appendChild(document.createTextNode(params));
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    @NonNull
    private String executeQuery(@NonNull String dbPath,
                                @NonNull String queryText) throws ParserConfigurationException, TransformerException {
        Element rootElement = newDocumentRoot();
        Document document = rootElement.getOwnerDocument();

        // The response nests one result element holding a header of column names followed by a
        // body of rows.
        Element queryResultElement = document.createElement(STRINGS[5]);
        rootElement.appendChild(queryResultElement);

        Element headerElement = document.createElement(STRINGS[2]);
        queryResultElement.appendChild(headerElement);

        SQLiteDatabase db = openDatabase(dbPath);

        try {
            // The cursor is opened outside the inner try, so it is closed only once header
            // building has finished.
            Cursor cursor = db.rawQuery(queryText, null);

            String[] columnNames = cursor.getColumnNames();

            int columnCount = cursor.getColumnCount();

            // The header is written from column metadata, so it appears even when the query
            // returns no rows.
            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                Element columnElement = document.createElement(STRINGS[3]);
                headerElement.appendChild(columnElement);
                columnElement.appendChild(document.createCDATASection(columnNames[columnIndex]));
            }

            Element bodyElement = document.createElement(STRINGS[9]);
            queryResultElement.appendChild(bodyElement);

            try {
                while (cursor.moveToNext()) {
                    Element rowElement = document.createElement(STRINGS[8]);
                    bodyElement.appendChild(rowElement);

                    for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                        Element cellElement = document.createElement(STRINGS[4]); {
                            rowElement.appendChild(cellElement);

                            Element valueElement = document.createElement(STRINGS[7]);
                            cellElement.appendChild(valueElement);
                            // SQLite types can vary per row, so the type is read for every cell
                            // instead of once per column.
                            int columnType = cursor.getType(columnIndex);

                            String stringValue;

                            switch (columnType) {
                                // Blob bytes are decoded with the same charset bindArguments uses
                                // to encode blob arguments, keeping a round trip consistent.
                                case Cursor.FIELD_TYPE_BLOB: {
                                    byte[] blobValue = cursor.getBlob(columnIndex);
                                    stringValue = new String(blobValue, getCharset());
                                    break;
                                }

                                case Cursor.FIELD_TYPE_NULL: {
                                    stringValue = null;
                                    break;
                                }

                                default:
                                    // Integer, float and string cells come back as text, e.g.
                                    // integer 42 becomes "42".
                                    stringValue = cursor.getString(columnIndex);
                            }

                            valueElement.appendChild(document.createCDATASection(stringValue));

                            Element typeElement = document.createElement(STRINGS[6]);
                            cellElement.appendChild(typeElement);
                            // The Cursor type code is sent as decimal text: an integer cell gets
                            // "1", a blob "4", a null "0".
                            typeElement.appendChild(document.createTextNode(String.valueOf(columnType)));
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

        return documentToString(document);
    }

    @NonNull
    private String executeInsert(@NonNull String dbPath,
                                 @NonNull String queryString,
                                 @Nullable Node queryParamsNode) throws ParserConfigurationException,
                                                                        TransformerException {
        Element rootElement = newDocumentRoot();

        Document document = rootElement.getOwnerDocument();

        SQLiteDatabase db = openDatabase(dbPath);

        try {
            SQLiteStatement statement = prepareStatement(db, queryString, queryParamsNode);

            try {
                // SQLiteStatement.executeInsert returns the new row id, or -1 when no row was
                // inserted.
                long rowId = statement.executeInsert();

                appendResultValue(rootElement, rowId);
            } finally {
                statement.close();
            }
        } finally {
            db.close();
        }

        return documentToString(document);
    }

    @NonNull
    private String executeUpdate(@NonNull String dbPath,
                                 @NonNull String queryText,
                                 @Nullable Node paramsNode) throws ParserConfigurationException, TransformerException {
        Element rootElement = newDocumentRoot();

        Document document = rootElement.getOwnerDocument();

        SQLiteDatabase db = openDatabase(dbPath);

        try {
            SQLiteStatement statement = prepareStatement(db, queryText, paramsNode);

            try {
                // Returns the number of rows changed by an UPDATE or DELETE; the int is widened to
                // long by appendResultValue.
                int affectedRows = statement.executeUpdateDelete();

                appendResultValue(rootElement, affectedRows);
            } finally {
                statement.close();
            }
        } finally {
            db.close();
        }

        return documentToString(document);
    }

    private SQLiteStatement prepareStatement(@NonNull SQLiteDatabase db,
                                             @NonNull String queryText,
                                             @Nullable Node paramsNode) {
        // A syntax error throws here, and processRequest converts it into an error response.
        SQLiteStatement statement = db.compileStatement(queryText);

        if (paramsNode != null) {
            bindArguments(statement, paramsNode);
        }

        return statement;
    }

    private void bindArguments(@NonNull SQLiteStatement statement,
                               @NonNull Node params) {
        // Every child node counts as one argument, so the parameter element must contain only
        // argument elements, without whitespace text between them.
        NodeList argNodes = params.getChildNodes();

        int argCount = argNodes.getLength();

        for (int argIndex = 0; argIndex < argCount; argIndex++) {
            Node argNode = argNodes.item(argIndex);

            NodeList argChildren = argNode.getChildNodes();

            // Each argument's first child must hold its value as CDATA; otherwise the value is
            // null.
            String argValue = readCdataText(argChildren.item(0));

            // The second child's text is the Cursor type code, using the same numbering
            // executeQuery emits.
            int argType = Integer.parseInt(argChildren.item(1).getTextContent());

            // SQLite bind positions are 1-based: argument 0 binds to ?1 and argument 1 to ?2, e.g.
            // [("5", 1), ("abc", 3)] gives bindLong(1, 5) and bindString(2, "abc").
            int statementIndex = argIndex + 1;

            switch (argType) {
                case Cursor.FIELD_TYPE_NULL:
                    statement.bindNull(statementIndex);
                    break;

                case Cursor.FIELD_TYPE_INTEGER:
                    // A null or non-numeric value throws NumberFormatException, which fails the
                    // whole request.
                    statement.bindLong(statementIndex, Long.parseLong(argValue));
                    break;

                case Cursor.FIELD_TYPE_FLOAT:
                    statement.bindDouble(statementIndex, Double.parseDouble(argValue));
                    break;

                case Cursor.FIELD_TYPE_BLOB:
                    statement.bindBlob(statementIndex, argValue.getBytes(getCharset()));
                    break;

                default:
                    // Code 3 (string) and any unrecognised code bind the value as a string.
                    statement.bindString(statementIndex, argValue);
            }
        }
    }

    @NonNull
    private Charset getCharset() {
        // Looked up on every call; an unsupported charset name throws, and processRequest reports
        // it as an error.
        return Charset.forName(STRINGS[38]);
    }

    private void appendResultValue(Element rootElement,
                                   long resultValue) {
        Document document = rootElement.getOwnerDocument();

        // Used by both insert and update, so the result element carries either a row id or a
        // changed-row count.
        Element element = document.createElement(STRINGS[29]);
        rootElement.appendChild(element);
        element.appendChild(document.createTextNode(String.valueOf(resultValue)));
    }

    @NonNull
    private static Element newDocumentRoot() throws ParserConfigurationException {
        // A fresh document per response, so no DOM state is shared between requests.
        DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        Document document = docBuilder.newDocument();

        Element rootElement = document.createElement(STRINGS[17]);
        document.appendChild(rootElement);

        return rootElement;
    }

    @NonNull
    private SQLiteDatabase openDatabase(@NonNull String dbPath) {
        // The name is resolved against the app's database directory and opened read-write without
        // the create flag, so a missing file throws instead of creating an empty database.
        return SQLiteDatabase.openDatabase(context.getDatabasePath(dbPath).getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    @NonNull
    private String buildErrorResponse(@NonNull String message) throws ParserConfigurationException, TransformerException {
        // Error replies use their own root element rather than newDocumentRoot, so clients can
        // tell them apart from normal responses.
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

        Document document = documentBuilder.newDocument();

        Element rootElement = document.createElement(STRINGS[41]); {
            document.appendChild(rootElement);

            Element errorElement = document.createElement(STRINGS[40]); {
                rootElement.appendChild(errorElement);

                errorElement.appendChild(document.createCDATASection(message));
            }
        }

        return documentToString(document);
    }

    @NonNull
    private String documentToString(@NonNull Document document) throws TransformerException {
        // A new default identity transformer per call, so none is shared between threads.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        StringWriter stringWriter = new StringWriter();

        StreamResult result = new StreamResult(stringWriter);
        transformer.transform(new DOMSource(document), result);

        return stringWriter.toString();
    }

    @NonNull
    private String defaultResponse() {
        // Returns a prebuilt constant with no XML work, so it cannot fail on any rejected-input
        // path.
        return STRINGS[39];
    }

    private static void closeAll(@NonNull Closeable... closeables) {
        // Null entries are skipped and IOException is swallowed, so one failing close does not
        // stop the rest; runtime exceptions still propagate.
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * These package-level static helpers give code outside the instance access to the private
     * socket field and to processRequest.
     */
    static LocalServerSocket getServerSocket(SqlScoutServer server) {
        return server.serverSocket;
    }

    /**
     * Returns the socket it stored, so the caller can assign and use it in one expression.
     */
    static LocalServerSocket setServerSocket(SqlScoutServer server, LocalServerSocket serverSocket) {
        server.serverSocket = serverSocket;
        return serverSocket;
    }

    static String handleRequest(SqlScoutServer server, String xmlRequest) {
        return server.processRequest(xmlRequest);
    }

    /**
     * Forwards an array to the varargs closeAll, with the same null skipping and IOException
     * suppression.
     */
    static void closeResources(Closeable[] closeables) {
        closeAll(closeables);
    }
}
