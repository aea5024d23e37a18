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
