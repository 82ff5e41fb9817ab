-- The tables that the library reads and writes. Apply statement by statement.
CREATE KEYSPACE IF NOT EXISTS shirosessions
  WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

CREATE TABLE IF NOT EXISTS shirosessions.sessions (
  id uuid PRIMARY KEY,
  expired boolean,
  serialized_value blob,
  vendorid bigint,
  refreshtoken uuid,
  sessionsecret uuid
);

CREATE TABLE IF NOT EXISTS shirosessions.usersessions (
  sessionid uuid PRIMARY KEY,
  customerid text
);

CREATE TABLE IF NOT EXISTS shirosessions.session_attributes (
  id uuid PRIMARY KEY,
  attributes map<text, text>
);

CREATE KEYSPACE IF NOT EXISTS oauth
  WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

CREATE TABLE IF NOT EXISTS oauth.access_token (
  access_token text PRIMARY KEY,
  attributes map<text, text>
);
