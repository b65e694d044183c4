/* Schema of the jeib database (Firebird, run with isql-fb -i): the tables and procedures the
   jeib.builtin.db handlers write to. DbDefaultHandler inserts into EVENTS, AlarmHandler into
   ALARM; CBSDB calls INSERT_EVENT, CBSAlarm INSERT_ALARM. STAMP is in ms since 1970. */

CREATE TABLE EVENTS (
  GATE    VARCHAR(255),
  NAME    VARCHAR(255),
  ALIAS   VARCHAR(255),
  EIS     SMALLINT,
  VAL     DOUBLE PRECISION,
  UNIT    VARCHAR(32),
  RW      VARCHAR(1),
  INTVAL  BIGINT
);

CREATE TABLE ALARM (
  STAMP   BIGINT,
  PRIORIT SMALLINT,
  GATE    VARCHAR(255),
  NAME    VARCHAR(255),
  ALIAS   VARCHAR(255),
  EIS     SMALLINT,
  VAL     DOUBLE PRECISION,
  UNIT    VARCHAR(32),
  MSG     VARCHAR(2000)
);

SET TERM ^ ;

/* CBSDB: time stamp, gate, name, alias, EIS type, value (float and integer), RW or device state
   (C/D), an unused integer, protocol (eib, virtual, modbus) */
CREATE PROCEDURE INSERT_EVENT (
  STAMP BIGINT, GATE VARCHAR(255), NAME VARCHAR(255), ALIAS VARCHAR(255), EIS SMALLINT,
  VAL DOUBLE PRECISION, INTVAL BIGINT, RW VARCHAR(1), P9 INTEGER, PROTOCOL VARCHAR(16))
AS
BEGIN
  INSERT INTO EVENTS (GATE, NAME, ALIAS, EIS, VAL, RW, INTVAL)
    VALUES (:GATE, :NAME, :ALIAS, :EIS, :VAL, :RW, :INTVAL);
END^

/* CBSAlarm: time stamp, an unused integer, priority, gate, name, alias, EIS type, value (float and
   integer), message, an unused integer, protocol */
CREATE PROCEDURE INSERT_ALARM (
  STAMP BIGINT, P2 INTEGER, PRIORIT SMALLINT, GATE VARCHAR(255), NAME VARCHAR(255),
  ALIAS VARCHAR(255), EIS SMALLINT, VAL DOUBLE PRECISION, INTVAL BIGINT, MSG VARCHAR(2000),
  P11 INTEGER, PROTOCOL VARCHAR(16))
AS
BEGIN
  INSERT INTO ALARM (STAMP, PRIORIT, GATE, NAME, ALIAS, EIS, VAL, MSG)
    VALUES (:STAMP, :PRIORIT, :GATE, :NAME, :ALIAS, :EIS, :VAL, :MSG);
END^

SET TERM ; ^
COMMIT;
