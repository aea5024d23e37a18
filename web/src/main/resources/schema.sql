-- The platform database: the platform and extension tables that the code's SQL, HQL and
-- mappings name, with just the columns they use. Loaded by scripts/db.sh; safe to load again.

CREATE TABLE IF NOT EXISTS usertable (
    objectid BIGSERIAL PRIMARY KEY,
    userid VARCHAR(255) NOT NULL UNIQUE,
    password VARCHAR(255),
    firstname VARCHAR(255),
    lastname VARCHAR(255),
    email VARCHAR(255),
    active INTEGER NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS pm_usersettings (
    userid VARCHAR(255) NOT NULL,
    setting VARCHAR(100) NOT NULL,
    value VARCHAR(4000),
    PRIMARY KEY (userid, setting)
);

CREATE TABLE IF NOT EXISTS pm_notifications (
    id BIGSERIAL PRIMARY KEY,
    sender VARCHAR(255),
    message VARCHAR(4000),
    failure BOOLEAN,
    receivertype VARCHAR(20),
    receiver VARCHAR(255),
    created TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS pm_domains (
    id BIGSERIAL PRIMARY KEY,
    domainname VARCHAR(255) NOT NULL,
    url VARCHAR(1000),
    userdnpattern VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS pm_datasources (
    id VARCHAR(255) PRIMARY KEY,
    type VARCHAR(100),
    definition TEXT
);

-- The workflow engine: deployed process definitions, processes, activities, assignments and the
-- process variables (one row a variable, the value as text).
CREATE SEQUENCE IF NOT EXISTS workflow_ids;

CREATE TABLE IF NOT EXISTS processdefinitions (
    name VARCHAR(255) PRIMARY KEY,
    processdefinitionid VARCHAR(255) NOT NULL,
    packageid VARCHAR(255) NOT NULL,
    processdefinitionname VARCHAR(255),
    xpdl TEXT
);

ALTER TABLE processdefinitions ADD COLUMN IF NOT EXISTS xpdl TEXT;

CREATE TABLE IF NOT EXISTS processes (
    id VARCHAR(255) PRIMARY KEY,
    name VARCHAR(255),
    processdefinition VARCHAR(255) REFERENCES processdefinitions (name),
    state VARCHAR(50),
    started BIGINT,
    resourcerequesterid VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS activities (
    id VARCHAR(255) PRIMARY KEY,
    processid VARCHAR(255) REFERENCES processes (id),
    activitydefinitionid VARCHAR(255),
    name VARCHAR(255),
    state VARCHAR(50),
    activated BIGINT,
    accepted BIGINT,
    resourceid VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS assignmentstable (
    activity VARCHAR(255),
    activityid VARCHAR(255),
    activityprocessid VARCHAR(255),
    activityprocessdefname VARCHAR(255),
    resourceid VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS deadlines (
    activity VARCHAR(255),
    timelimit BIGINT
);

CREATE TABLE IF NOT EXISTS processdata (
    processid VARCHAR(255) NOT NULL,
    variableid VARCHAR(255) NOT NULL,
    value TEXT,
    PRIMARY KEY (processid, variableid)
);

CREATE TABLE IF NOT EXISTS pm_comments (
    id BIGSERIAL PRIMARY KEY,
    processid VARCHAR(255),
    activityid VARCHAR(255),
    processdefid VARCHAR(255),
    activitydefid VARCHAR(255),
    userid VARCHAR(255),
    comment TEXT,
    commentdate TIMESTAMP
);

-- Who substitutes whom: activities assigned to userid may be held by substitute.
CREATE TABLE IF NOT EXISTS pm_substitutions (
    userid VARCHAR(255) NOT NULL,
    substitute VARCHAR(255) NOT NULL
);

-- History of the activity variables the data-source update task changed.
CREATE TABLE IF NOT EXISTS pm_cust_context_history (
    id BIGSERIAL PRIMARY KEY,
    processid VARCHAR(255),
    activityid VARCHAR(255),
    context_before TEXT,
    context_after TEXT,
    changed TIMESTAMP
);

-- Named number sequences of the platform's SequenceService (stand-in).
CREATE TABLE IF NOT EXISTS pm_sequences (
    name          VARCHAR(255) PRIMARY KEY,
    start_value   BIGINT NOT NULL,
    step          BIGINT NOT NULL,
    current_value BIGINT NOT NULL
);

-- Users, groups and the organisational structure.

ALTER TABLE usertable ADD COLUMN IF NOT EXISTS usernumber VARCHAR(255);

CREATE TABLE IF NOT EXISTS grouptable (
    objectid BIGSERIAL PRIMARY KEY,
    groupid VARCHAR(255) NOT NULL UNIQUE,
    description VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS groupuser (
    groupid BIGINT NOT NULL REFERENCES grouptable (objectid),
    userid BIGINT NOT NULL REFERENCES usertable (objectid),
    PRIMARY KEY (groupid, userid)
);

CREATE TABLE IF NOT EXISTS pm_organizationalunits (
    id BIGSERIAL PRIMARY KEY,
    organizationalunitname VARCHAR(255),
    organizationalunitsymbol VARCHAR(255) NOT NULL UNIQUE,
    higherorganizationalunitid BIGINT REFERENCES pm_organizationalunits (id),
    directorpositionid BIGINT
);

CREATE TABLE IF NOT EXISTS pm_positions (
    id BIGSERIAL PRIMARY KEY,
    positionname VARCHAR(255),
    positionsymbol VARCHAR(255) NOT NULL UNIQUE,
    userid BIGINT REFERENCES usertable (objectid),
    higherpositionid BIGINT REFERENCES pm_positions (id),
    organizationalunitid BIGINT REFERENCES pm_organizationalunits (id)
);

CREATE TABLE IF NOT EXISTS pm_roles (
    id BIGSERIAL PRIMARY KEY,
    packageid VARCHAR(255) NOT NULL,
    processdefid VARCHAR(255),
    roleid VARCHAR(255) NOT NULL,
    rolename VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_position_role (
    positionid BIGINT NOT NULL REFERENCES pm_positions (id),
    roleid BIGINT NOT NULL REFERENCES pm_roles (id),
    PRIMARY KEY (positionid, roleid)
);
-- The project's SQL upper-cases every column it searches on, a position's role key too (SQL Server
-- and Oracle turn the number into text there): here upper() of a role key is the key as text.
CREATE OR REPLACE FUNCTION upper(BIGINT) RETURNS TEXT AS $$
    SELECT upper($1::text)
$$ LANGUAGE SQL IMMUTABLE;

-- Who holds which position, by login (read by the project's own SQL).
CREATE OR REPLACE VIEW pm_userposition AS
    SELECT usertable.userid, pm_positions.id AS positionid
    FROM pm_positions JOIN usertable ON usertable.objectid = pm_positions.userid;

-- Stored queries of the system database (entity com.valdador.cuf.common.db.tables.DBQuery).
CREATE TABLE IF NOT EXISTS pm_dbqueries (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    query TEXT NOT NULL
);

-- Stored queries read by DBSynchronizingService.getRecordsReturnedByQuery(db, table, key, Variable[]).
CREATE TABLE IF NOT EXISTS pm_cust_dbquery (
    queryname VARCHAR(255) PRIMARY KEY,
    query TEXT NOT NULL
);

-- Proformas read by DBSynchronizingService.getProformData; ProformMatcher reads aktywna as text
-- ("tak" = active).
CREATE TABLE IF NOT EXISTS pm_cust_proformy (
    nr_erp VARCHAR(50),
    aktywna VARCHAR(10)
);
ALTER TABLE pm_cust_proformy ALTER COLUMN aktywna TYPE VARCHAR(10);

-- Archive (document classes, indexes, files, versions, process links, class actions).
-- The index values of class N live in pm_idx000N (columns id, fileid, expired, expiretion_date and
-- idx000<index id> per index); the stand-in creates that table and its columns when it first
-- stores or reads documents of the class.

CREATE TABLE IF NOT EXISTS pm_docclasses (
    id BIGSERIAL PRIMARY KEY,
    docclassname VARCHAR(255) NOT NULL,
    docclassdescription VARCHAR(4000)
);
-- The class the agreement process's document tasks (009) attach their documents under, by its fixed name.
INSERT INTO pm_docclasses (docclassname) SELECT 'DOCX' WHERE NOT EXISTS (SELECT 1 FROM pm_docclasses WHERE docclassname = 'DOCX');

CREATE TABLE IF NOT EXISTS pm_docclassindexes (
    id BIGSERIAL PRIMARY KEY,
    docclassid BIGINT NOT NULL REFERENCES pm_docclasses (id),
    indexname VARCHAR(255) NOT NULL,
    indextype VARCHAR(20) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_docclassactions (
    id BIGSERIAL PRIMARY KEY,
    docclassid BIGINT NOT NULL REFERENCES pm_docclasses (id),
    eventtype VARCHAR(50) NOT NULL,
    value VARCHAR(1000) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_files (
    id BIGSERIAL PRIMARY KEY,
    docclassid BIGINT NOT NULL REFERENCES pm_docclasses (id),
    filename VARCHAR(1000),
    description VARCHAR(4000),
    uploader VARCHAR(255),
    checkedoutby VARCHAR(255),
    data BYTEA
);

CREATE TABLE IF NOT EXISTS pm_file_versions (
    id BIGSERIAL PRIMARY KEY,
    fileid BIGINT NOT NULL UNIQUE REFERENCES pm_files (id),
    parentfileid BIGINT REFERENCES pm_files (id),
    newestfileid BIGINT NOT NULL REFERENCES pm_files (id),
    version INTEGER NOT NULL,
    comment VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS pm_process_documents (
    id BIGSERIAL PRIMARY KEY,
    fileid BIGINT NOT NULL REFERENCES pm_files (id),
    processid VARCHAR(255) NOT NULL,
    activityid VARCHAR(255),
    addedhere BOOLEAN NOT NULL DEFAULT FALSE,
    username VARCHAR(255)
);
CREATE INDEX IF NOT EXISTS pm_process_documents_process ON pm_process_documents (processid);

-- Document templates: Word files on disk, by name (DocumentTemplateService.getByName).
CREATE TABLE IF NOT EXISTS pm_doctemplates (
    id BIGSERIAL PRIMARY KEY,
    templatename VARCHAR(255) NOT NULL,
    templatepath VARCHAR(1000) NOT NULL
);

-- 010_valdador: budgets, exchange rates and the purchase requests invoices are matched to.
-- Budgets (BudgetSetter, BudgetValidator, BudgetWindowController): the budget of a year, month
-- (mer), CER, cost centre (ck), reporting line, unit and region, with the organisational units
-- (symbol_jo, ';'-separated) that may use it; what is reserved and consumed of it; what one process
-- holds of it.
CREATE TABLE IF NOT EXISTS pm_cust_budzety (
    rok VARCHAR(10),
    mer VARCHAR(50),
    cer VARCHAR(50),
    ck VARCHAR(50),
    rep_line VARCHAR(50),
    unit VARCHAR(50),
    region VARCHAR(50),
    total NUMERIC(15, 2),
    symbol_jo VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS pm_client_budget_status (
    rok VARCHAR(10),
    mer VARCHAR(50),
    cer VARCHAR(50),
    ck VARCHAR(50),
    rep_line VARCHAR(50),
    unit VARCHAR(50),
    region VARCHAR(50),
    zarezerwowane NUMERIC(15, 2),
    skonsumowane NUMERIC(15, 2)
);

CREATE TABLE IF NOT EXISTS pm_client_budget_process (
    processid VARCHAR(255),
    rok VARCHAR(10),
    mer VARCHAR(50),
    cer VARCHAR(50),
    ck VARCHAR(50),
    rep_line VARCHAR(50),
    unit VARCHAR(50),
    region VARCHAR(50),
    kwota NUMERIC(15, 2)
);

-- Exchange rates (CurrencyController, CurrencyAutomatApplication): the code binds the days as
-- yyyy-MM-dd text, so they are kept as text.
CREATE TABLE IF NOT EXISTS pm_cust_kursy (
    sys_currency_from VARCHAR(3),
    sys_currency_rate NUMERIC(12, 6),
    sys_rate_valid_from VARCHAR(10),
    sys_rate_valid_to VARCHAR(10)
);

-- Purchase requests, their lines, what is left to receive and what other invoices (other journal
-- numbers) already took, per line (DBPurchasesServiceImpl, for MatchingInvoices).
CREATE TABLE IF NOT EXISTS pm_cust_purchases (
    id_wniosku VARCHAR(50),
    wnioskujacy VARCHAR(255),
    data_wniosku DATE,
    typ_wniosku VARCHAR(10),
    numer_mer VARCHAR(50),
    numer_cer VARCHAR(50),
    waluta VARCHAR(3),
    kurs NUMERIC(12, 6),
    laczna_wartosc_netto_p NUMERIC(15, 2),
    rodzaj_wniosku VARCHAR(255),
    id_rodz_wniosku VARCHAR(50),
    dodatkowe_informacje VARCHAR(1000),
    symbol_dod_inf VARCHAR(50),
    opis_wniosku VARCHAR(1000),
    nr_dostawcy VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS pm_cust_purchitems (
    id_wniosku VARCHAR(50),
    nr_linii INTEGER,
    asortyment VARCHAR(255),
    rep_line VARCHAR(50),
    ck VARCHAR(50),
    product_category VARCHAR(50),
    projekt VARCHAR(50),
    brand VARCHAR(50),
    unit VARCHAR(50),
    klient VARCHAR(255),
    ilosc NUMERIC(15, 3),
    jm VARCHAR(10),
    cena_jednostkowa NUMERIC(15, 2),
    odebieram_ilosc NUMERIC(15, 3),
    odebieram_wartosc NUMERIC(15, 2),
    wartosc_netto NUMERIC(15, 2),
    region VARCHAR(50),
    klient_sagra VARCHAR(255),
    przedstawiciel_ph VARCHAR(255),
    ekspozycja VARCHAR(255),
    termin_od DATE,
    termin_do DATE,
    symbol_dod_inf VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS pm_cust_receptions (
    id_wniosku VARCHAR(50),
    nr_linii INTEGER,
    pozostala_ilosc NUMERIC(15, 3),
    pozostala_wartosc NUMERIC(15, 2)
);

CREATE TABLE IF NOT EXISTS pm_cust_invoices (
    id_wniosku VARCHAR(50),
    nr_linii INTEGER,
    ilosc_z_faktury NUMERIC(15, 3),
    wartosc_z_faktury NUMERIC(15, 2),
    nr_dziennika VARCHAR(50)
);

-- Plants, companies and suppliers read by the 010 db applications (BarcodeCharactersApplication:
-- plant by the barcode's first character, company and ERP id by its second; GetERPFromNIPApplication:
-- supplier by NIP). Only the columns their SQL names.
CREATE TABLE IF NOT EXISTS pm_cust_zaklad (
    symbol VARCHAR(10),
    nazwa VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_cust_spolki (
    symbol VARCHAR(10),
    nazwa VARCHAR(255),
    id_erp VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS pm_cust_dostawcy (
    tax_reference VARCHAR(50),
    vendor_number VARCHAR(50),
    sys_taxable_code VARCHAR(50),
    address VARCHAR(1000),
    payee_number VARCHAR(50),
    vendor_name VARCHAR(255),
    credit_terms_code VARCHAR(50)
);


-- 002_com com.valdador.cuf: users' form templates, document-class rights, the
-- translated process and activity names the new-task mail reads, and the comparison of an
-- activity's state with the engine's numeric state keys.

CREATE TABLE IF NOT EXISTS pm_form_templates (
    id BIGSERIAL PRIMARY KEY,
    templatename VARCHAR(255) NOT NULL,
    category VARCHAR(255),
    processdefid VARCHAR(255),
    activitydefid VARCHAR(255),
    userid VARCHAR(255) NOT NULL,
    data TEXT,
    version INTEGER,
    isdefault BOOLEAN
);

CREATE TABLE IF NOT EXISTS pm_docclassrights (
    docclassid BIGINT NOT NULL,
    userid VARCHAR(255),
    groupid VARCHAR(255),
    rightlevel VARCHAR(50) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_process_translation (
    processid VARCHAR(255) NOT NULL,
    language VARCHAR(10) NOT NULL,
    name VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS pm_activity_translation (
    packageid VARCHAR(255) NOT NULL,
    processdefid VARCHAR(255) NOT NULL,
    activitydefid VARCHAR(255) NOT NULL,
    language VARCHAR(10) NOT NULL,
    name VARCHAR(1000)
);

-- The engine stand-in keeps an activity's state by name (open.running ...); the platform's SQL
-- compares it with the engine's numeric state keys, open states being below 1000006.
CREATE OR REPLACE FUNCTION pm_activity_state_key(state VARCHAR) RETURNS INTEGER AS $$
    SELECT CASE state
        WHEN 'open.not_running.not_started' THEN 1000001
        WHEN 'open.not_running.suspended' THEN 1000003
        WHEN 'open.running' THEN 1000005
        WHEN 'closed.completed' THEN 1000007
        WHEN 'closed.terminated' THEN 1000009
        WHEN 'closed.aborted' THEN 1000011
        ELSE NULL END
$$ LANGUAGE SQL IMMUTABLE;
CREATE OR REPLACE FUNCTION pm_activity_state_lt(state VARCHAR, key INTEGER) RETURNS BOOLEAN AS $$
    SELECT pm_activity_state_key(state) < key
$$ LANGUAGE SQL IMMUTABLE;
DO $$ BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_operator WHERE oprname = '<' AND oprleft = 'varchar'::regtype AND oprright = 'integer'::regtype) THEN
        CREATE OPERATOR < (LEFTARG = VARCHAR, RIGHTARG = INTEGER, FUNCTION = pm_activity_state_lt);
    END IF;
END $$;


-- 003_com core: the engine's accepted assignments and participant mappings, rights,
-- acceptance statuses, saved form values, notification texts, saved search views, operation
-- panels, scheduled tasks, archive storage devices and directories, full-text settings of
-- document classes, and the P0010 plants (Movex connections and categories).
ALTER TABLE assignmentstable ADD COLUMN IF NOT EXISTS isaccepted BOOLEAN NOT NULL DEFAULT FALSE;

CREATE TABLE IF NOT EXISTS pm_participantmappings (
    packageid VARCHAR(255) NOT NULL,
    processdefid VARCHAR(255),
    participantid VARCHAR(255) NOT NULL,
    username VARCHAR(255) NOT NULL,
    isgroupuser BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_user_rights (
    userid VARCHAR(255) NOT NULL,
    rightname VARCHAR(1000) NOT NULL,
    value INTEGER NOT NULL
);

ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS docclassindex VARCHAR(10);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS docclassindexpath VARCHAR(1000);
ALTER TABLE pm_docclassindexes ADD COLUMN IF NOT EXISTS indexvalues TEXT;
ALTER TABLE pm_docclassactions ADD COLUMN IF NOT EXISTS handlertype VARCHAR(50);
ALTER TABLE pm_docclassactions ADD COLUMN IF NOT EXISTS value2 VARCHAR(4000);
ALTER TABLE pm_docclassactions ADD COLUMN IF NOT EXISTS processdefid VARCHAR(255);
ALTER TABLE pm_files ADD COLUMN IF NOT EXISTS created TIMESTAMP DEFAULT CURRENT_TIMESTAMP;

CREATE TABLE IF NOT EXISTS pm_activity_status (
    id BIGSERIAL PRIMARY KEY,
    processid VARCHAR(255),
    activityid VARCHAR(255),
    username VARCHAR(255),
    statusdate TIMESTAMP,
    status VARCHAR(20),
    stacktrace TEXT,
    duration BIGINT,
    checkformaccept BOOLEAN
);

CREATE TABLE IF NOT EXISTS pm_variableset (
    processid VARCHAR(255) NOT NULL,
    activityid VARCHAR(255) NOT NULL,
    variableid VARCHAR(255) NOT NULL,
    value TEXT
);

CREATE TABLE IF NOT EXISTS pm_notification_configuration (
    id BIGSERIAL PRIMARY KEY,
    processdefid VARCHAR(255) NOT NULL,
    lang VARCHAR(10) NOT NULL,
    enabled BOOLEAN,
    activityend TEXT,
    processend TEXT,
    activitydeliver TEXT
);
-- The notifications of a process definition without its own (NotificationConfigurationResolver), one row a
-- language of SupportedLanguages; ${meta_...} are the resolver's fields; an empty text sends nothing.
INSERT INTO pm_notification_configuration (processdefid, lang, enabled, activityend, processend, activitydeliver)
    SELECT 'default_configuration', d.* FROM (VALUES
        ('pl', TRUE, 'Zakończono zadanie (${meta_activityendday}): ${meta_historylist}', 'Zakończono proces (${meta_processendday}): ${meta_link}', ''),
        ('en', TRUE, 'Task done (${meta_activityendday}): ${meta_historylist}', 'Process finished (${meta_processendday}): ${meta_link}', '')
    ) AS d (lang, enabled, activityend, processend, activitydeliver)
    WHERE NOT EXISTS (SELECT 1 FROM pm_notification_configuration c WHERE c.processdefid = 'default_configuration' AND c.lang = d.lang);

CREATE TABLE IF NOT EXISTS pm_usersearchviews (
    id BIGSERIAL PRIMARY KEY,
    userid VARCHAR(255) NOT NULL,
    viewname VARCHAR(255),
    viewdescr VARCHAR(4000),
    source VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS pm_advancesearchvariables (
    viewid BIGINT NOT NULL REFERENCES pm_usersearchviews (id),
    name VARCHAR(255) NOT NULL,
    active BOOLEAN,
    value VARCHAR(4000),
    value2 VARCHAR(4000),
    sorttype VARCHAR(20),
    position INTEGER,
    uppercase BOOLEAN
);

CREATE TABLE IF NOT EXISTS pm_operationpanel (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    description VARCHAR(4000),
    userid VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_operationpanelparams (
    id BIGSERIAL PRIMARY KEY,
    panelid BIGINT NOT NULL REFERENCES pm_operationpanel (id),
    name VARCHAR(255),
    type VARCHAR(50),
    params VARCHAR(1000),
    is_count BOOLEAN,
    position INTEGER
);

CREATE TABLE IF NOT EXISTS pm_scheduledtaskcategory (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL
);
-- The category the program files its own tasks under (ChangeUserAction: the login change).
INSERT INTO pm_scheduledtaskcategory (name) SELECT 'System' WHERE NOT EXISTS (SELECT 1 FROM pm_scheduledtaskcategory WHERE name = 'System');

CREATE TABLE IF NOT EXISTS pm_scheduledtasks (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255),
    description VARCHAR(4000),
    active BOOLEAN,
    classname VARCHAR(1000) NOT NULL,
    methodname VARCHAR(255) NOT NULL,
    firstrun TIMESTAMP,
    nextrun TIMESTAMP,
    lastrun TIMESTAMP,
    period BIGINT NOT NULL DEFAULT 0,
    savehistory BOOLEAN,
    categoryid BIGINT REFERENCES pm_scheduledtaskcategory (id)
);

CREATE TABLE IF NOT EXISTS pm_scheduledtaskparams (
    id BIGSERIAL PRIMARY KEY,
    taskid BIGINT NOT NULL REFERENCES pm_scheduledtasks (id),
    type VARCHAR(255),
    value VARCHAR(4000),
    idx INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_scheduledtaskhistory (
    id BIGSERIAL PRIMARY KEY,
    taskid BIGINT NOT NULL REFERENCES pm_scheduledtasks (id),
    started TIMESTAMP,
    status VARCHAR(20),
    message TEXT
);

CREATE TABLE IF NOT EXISTS pm_devices (
    id BIGSERIAL PRIMARY KEY,
    devicename VARCHAR(255),
    devicepath VARCHAR(1000) NOT NULL,
    devicefreespace BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_directories (
    id BIGSERIAL PRIMARY KEY,
    deviceid BIGINT REFERENCES pm_devices (id),
    rootdirid BIGINT REFERENCES pm_directories (id),
    directoryname VARCHAR(255) NOT NULL,
    directorysize BIGINT NOT NULL,
    directoryfreespace BIGINT NOT NULL,
    directorythreshold BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_cust_swd_zaklad (
    zaklad VARCHAR(255) PRIMARY KEY,
    dnsname VARCHAR(255),
    dbusername VARCHAR(255),
    dbpassword VARCHAR(255),
    company VARCHAR(50),
    division VARCHAR(50),
    library VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS pm_cust_swd_kategoriezaklad (
    zaklad VARCHAR(255) NOT NULL,
    kategoria VARCHAR(255) NOT NULL
);

-- 002_com com.talrarex: stored queries of ExecuteQueryDataChooser (by name; several under one
-- name are joined), list configurations of DataFileSync and ExportDBTableToXls (columns, types and
-- criteria ";"-separated), external database connections, NBP exchange rates, users' form templates,
-- document views, condition rights on document classes and system rights (platform tables).
CREATE TABLE IF NOT EXISTS pm_querydatachooser (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    query TEXT,
    countquery TEXT,
    parameters VARCHAR(4000),
    externaldb VARCHAR(10),
    externaldbconfname VARCHAR(255),
    fullclassname VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS pm_listconf (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    tablename VARCHAR(255) NOT NULL,
    columns VARCHAR(4000) NOT NULL,
    columnstypes VARCHAR(4000) NOT NULL,
    criteria VARCHAR(4000),
    lastmodification BIGINT
);

CREATE TABLE IF NOT EXISTS pm_externaldbconf (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    url VARCHAR(1000),
    driver VARCHAR(255),
    login VARCHAR(255),
    password VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_currencyexchangerates (
    id BIGSERIAL PRIMARY KEY,
    ratedate TIMESTAMP NOT NULL,
    name VARCHAR(255),
    conversion INTEGER,
    code VARCHAR(10),
    rate DOUBLE PRECISION
);

CREATE TABLE IF NOT EXISTS pm_form_templates (
    id BIGSERIAL PRIMARY KEY,
    templatename VARCHAR(255) NOT NULL,
    category VARCHAR(255),
    processdefid VARCHAR(255),
    activitydefid VARCHAR(255),
    userid VARCHAR(255) NOT NULL,
    data TEXT,
    version INTEGER,
    isdefault BOOLEAN
);

CREATE TABLE IF NOT EXISTS pm_documentviews (
    id BIGSERIAL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(4000),
    processdefid VARCHAR(255),
    activitydefid VARCHAR(255),
    userid VARCHAR(255),
    docclassid BIGINT,
    newest BOOLEAN,
    amount INTEGER,
    regex VARCHAR(1000),
    showon VARCHAR(20),
    office365 BOOLEAN,
    googledocs BOOLEAN
);

CREATE TABLE IF NOT EXISTS pm_docclassconditions (
    id BIGSERIAL PRIMARY KEY,
    docclassid BIGINT NOT NULL,
    resourceid VARCHAR(255) NOT NULL,
    isgroup VARCHAR(10),
    type VARCHAR(255),
    value VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS pm_rights (
    rightname VARCHAR(1000) NOT NULL,
    name VARCHAR(255) NOT NULL,
    isgroup BOOLEAN NOT NULL DEFAULT FALSE
);

-- 003_com com.talrarex.util.extension (P0010). Plants with their Movex connection (dnsname
-- names the ODBC data source, see Shark.conf ODBC.*), their categories, acceptance thresholds,
-- description lines and VAT accounts; the stored queries of P0010GenerateQueryDoc; the supplier view
-- of the platform database (kept as a table here); the PZ import watermark and the imported users'
-- numbers.
ALTER TABLE pm_cust_swd_zaklad ADD COLUMN IF NOT EXISTS oddzial VARCHAR(255);
ALTER TABLE pm_cust_swd_zaklad ADD COLUMN IF NOT EXISTS licznik VARCHAR(20);
ALTER TABLE pm_cust_swd_zaklad ADD COLUMN IF NOT EXISTS stanowisko VARCHAR(1000);
ALTER TABLE pm_cust_swd_zaklad ADD COLUMN IF NOT EXISTS facility VARCHAR(50);
ALTER TABLE pm_cust_swd_kategoriezaklad ADD COLUMN IF NOT EXISTS zakupujacy VARCHAR(255);
ALTER TABLE pm_cust_swd_kategoriezaklad ADD COLUMN IF NOT EXISTS stanowisko VARCHAR(1000);

CREATE TABLE IF NOT EXISTS pm_cust_swd_akceptacja (
    zaklad VARCHAR(255),
    kategoria VARCHAR(255),
    kwgraniczna VARCHAR(50),
    kodakceptacji_1 VARCHAR(10),
    kodakceptacji_2 VARCHAR(10),
    "stAkcGlowna" VARCHAR(255),
    "stAkcDodatkowa" VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_cust_swd_kategoriekonta (
    zaklad VARCHAR(255),
    kategoria VARCHAR(255),
    opis VARCHAR(1000),
    nrkolumny INTEGER
);

CREATE TABLE IF NOT EXISTS pm_cust_swd_vat (
    kodvat VARCHAR(50),
    kontovat VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS pm_cust_template_queries (
    query_id VARCHAR(50) PRIMARY KEY,
    query TEXT,
    tables_def VARCHAR(1000),
    dburl VARCHAR(1000),
    dnsname VARCHAR(255),
    dbusername VARCHAR(255),
    dbpassword VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS v_mxsupplierinfo (
    oddzial VARCHAR(255),
    kluczdostawcy VARCHAR(50),
    nazwadostawcy VARCHAR(255),
    krajdostawcy VARCHAR(50),
    numernip VARCHAR(50),
    poleadresowe1 VARCHAR(255),
    poleadresowe2 VARCHAR(255),
    poleadresowe3 VARCHAR(255),
    poleadresowe4 VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_cust_swd_pzimportinfo (
    company VARCHAR(50),
    division VARCHAR(50),
    czasimportu BIGINT
);

CREATE TABLE IF NOT EXISTS pm_usernumber (
    userid VARCHAR(255),
    usernumber VARCHAR(255)
);

-- Settings kept by process type and task type (the PZ import's lock flag among them).
CREATE TABLE IF NOT EXISTS pm_processdata (
    sprocesstypename VARCHAR(255),
    stasktypename VARCHAR(255),
    sprocessfieldname VARCHAR(255),
    sprocessfieldvalue VARCHAR(4000)
);

-- The supplier query ends in SQL Server's collation clause; the same name here is a plain copy
-- of the "C" collation.
DO $$ BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_collation WHERE collname = 'sql_latin1_general_cp1_ci_as') THEN
        CREATE COLLATION sql_latin1_general_cp1_ci_as FROM "C";
    END IF;
END $$;

-- SQL Server compares a text with a number by converting it; the superior look-up compares a
-- position id made text with a number. (An operator on text, not varchar, so that a varchar column
-- compared with a quoted literal still compares texts.)
CREATE OR REPLACE FUNCTION pm_text_eq_bigint(a TEXT, b BIGINT) RETURNS BOOLEAN AS $$
    SELECT CASE WHEN a ~ '^\s*-?[0-9]+\s*$' THEN CAST(a AS BIGINT) = b ELSE FALSE END
$$ LANGUAGE SQL IMMUTABLE;
DO $$ BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_operator WHERE oprname = '=' AND oprleft = 'text'::regtype AND oprright = 'bigint'::regtype) THEN
        CREATE OPERATOR = (LEFTARG = TEXT, RIGHTARG = BIGINT, FUNCTION = pm_text_eq_bigint);
    END IF;
END $$;

-- Value highlightings of the lists (DistinctionTasks converts the older two-value ones to JSON conditions).
CREATE TABLE IF NOT EXISTS pm_variabledistinguish (
    id BIGSERIAL PRIMARY KEY,
    viewid VARCHAR(255),
    variableid VARCHAR(255),
    variablename VARCHAR(255),
    variablevalue TEXT,
    variablevalue2 TEXT
);

-- Conditions of the e-invoice index mapping (entity com.talrarex.util.extension.P0010.Conditions):
-- when index condition_name holds condition_value, index index_name gets index_value.
CREATE TABLE IF NOT EXISTS pm_cust_conditions (
    id BIGSERIAL PRIMARY KEY,
    condition_name VARCHAR(255),
    condition_value VARCHAR(1000),
    index_name VARCHAR(255),
    index_value VARCHAR(1000)
);

-- 007 e-invoices (PlusEFaktura): the module's licence (none is installed), the mails already read
-- from each mailbox.
CREATE TABLE IF NOT EXISTS pm_plusefaktura_license (
    id BIGSERIAL PRIMARY KEY,
    path VARCHAR(1000),
    checksum VARCHAR(100),
    limitnotification BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS pm_plusefaktura_seenmails (
    id BIGSERIAL PRIMARY KEY,
    mailbox VARCHAR(255) NOT NULL,
    uid VARCHAR(1000) NOT NULL,
    invoices INTEGER NOT NULL DEFAULT 0,
    seen TIMESTAMP DEFAULT CURRENT_TIMESTAMP
);

-- 001_com, 004_talrarex: constants of the project's processes (DBTools.GetConstatntFromDB);
-- settings of process types and their task types (tasktypeid '' for the process type), e.g. the
-- EmailClient's EmailTemplatePathCreate.
CREATE TABLE IF NOT EXISTS pm_cust_process_constatns (
    field VARCHAR(255) NOT NULL,
    value VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS pm_processtypedata (
    proctypeid VARCHAR(255) NOT NULL,
    tasktypeid VARCHAR(255) NOT NULL DEFAULT '',
    datakey VARCHAR(255) NOT NULL,
    datavalue VARCHAR(4000)
);

-- 001_com, 008_action: Word files users opened, per session (ShowFileServlet); when users took
-- their activities on (ProcesActivity); conditional rights of users and groups on document classes.
CREATE TABLE IF NOT EXISTS pm_openedfiles (
    id BIGSERIAL PRIMARY KEY,
    fileid BIGINT NOT NULL,
    username VARCHAR(255) NOT NULL,
    filename VARCHAR(1000),
    sessionid VARCHAR(255),
    dateofopen TIMESTAMP
);

CREATE TABLE IF NOT EXISTS pm_activityacceptedtimes (
    activityid VARCHAR(255) PRIMARY KEY,
    acceptedtime TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS pm_docclassprotections (
    id BIGSERIAL PRIMARY KEY,
    userid VARCHAR(255) NOT NULL,
    isgroup BOOLEAN NOT NULL DEFAULT FALSE,
    docclassid BIGINT NOT NULL REFERENCES pm_docclasses (id)
);
