-- The agency tables that com.aldatec.database.AgencyDb reads and writes (MariaDB).

CREATE TABLE IF NOT EXISTS terminals (
    tid VARCHAR(16) PRIMARY KEY,
    msc DECIMAL(10, 4) NOT NULL,
    stampduty DECIMAL(14, 2) NOT NULL,
    switchfee DECIMAL(14, 2) NOT NULL,
    percentagerule VARCHAR(5) NOT NULL,
    karrabofeerule VARCHAR(255),
    superagentfeerule VARCHAR(255),
    aggrewithdrawalfee VARCHAR(255),
    cowryka DECIMAL(10, 4),
    cowrysa DECIMAL(10, 4),
    cowryag DECIMAL(10, 4),
    cowryat DECIMAL(10, 4),
    simname VARCHAR(100),
    simserial VARCHAR(100),
    simnumber VARCHAR(100),
    accountname VARCHAR(100),
    accountcode VARCHAR(20),
    accountnumber VARCHAR(20),
    accountbank VARCHAR(100),
    saaccountname VARCHAR(100),
    saaccountcode VARCHAR(20),
    saaccountnumber VARCHAR(20),
    saaccountbank VARCHAR(100),
    kaaccountname VARCHAR(100),
    kaaccountcode VARCHAR(20),
    kaaccountnumber VARCHAR(20),
    kaaccountbank VARCHAR(100),
    aggreaccountname VARCHAR(100),
    aggreaccountcode VARCHAR(20),
    aggreaccountnumber VARCHAR(20),
    aggreaccountbank VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS transactions (
    id INT AUTO_INCREMENT PRIMARY KEY,
    txnname VARCHAR(50),
    tid VARCHAR(16),
    amount VARCHAR(20),
    rrn VARCHAR(12),
    txndate DATE,
    status VARCHAR(2)
);

CREATE TABLE IF NOT EXISTS agency (
    id INT AUTO_INCREMENT PRIMARY KEY,
    transactiontype VARCHAR(50),
    tid VARCHAR(16),
    amount DECIMAL(14, 2),
    rrn VARCHAR(32),
    agentamount DECIMAL(14, 2),
    superagentfee DECIMAL(14, 2),
    karrabofee DECIMAL(14, 2),
    msc DECIMAL(14, 2),
    aggregatorfee DECIMAL(14, 2),
    vat DECIMAL(14, 2),
    vatswitch DECIMAL(14, 2),
    stampduty DECIMAL(14, 2),
    phone VARCHAR(20),
    fee DECIMAL(14, 2),
    reference VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS settlements (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tid VARCHAR(16),
    agentname VARCHAR(100),
    amount DECIMAL(14, 2),
    pan VARCHAR(19),
    rrn VARCHAR(32),
    stan VARCHAR(6),
    authcode VARCHAR(6),
    narration VARCHAR(255),
    transactiontype VARCHAR(50),
    accountname VARCHAR(100),
    accountcode VARCHAR(20),
    accountnumber VARCHAR(20),
    accountbank VARCHAR(100),
    status VARCHAR(20),
    beneficiary VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS cowry (
    id INT AUTO_INCREMENT PRIMARY KEY,
    tid VARCHAR(16),
    username VARCHAR(100),
    amount DECIMAL(14, 2),
    superagent VARCHAR(100),
    fee DECIMAL(14, 2),
    mode VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS failed (
    id INT AUTO_INCREMENT PRIMARY KEY,
    response TEXT,
    tid VARCHAR(16),
    amount DECIMAL(14, 2),
    totalamount DECIMAL(14, 2),
    rrn VARCHAR(20),
    stan VARCHAR(20),
    pan VARCHAR(20),
    accountname VARCHAR(100),
    accountnumber VARCHAR(20),
    accountbank VARCHAR(100),
    transactiontype VARCHAR(50)
);
