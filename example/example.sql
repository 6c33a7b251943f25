-- The terminal that example/Example.java works with; its sim details are its Cowry account.
DELETE FROM terminals WHERE tid = '2058EX01';
INSERT INTO terminals (tid, msc, stampduty, switchfee, percentagerule, karrabofeerule, superagentfeerule,
    aggrewithdrawalfee, cowryka, cowrysa, cowryag, cowryat, simname, simserial, simnumber,
    accountname, accountcode, accountnumber, accountbank, saaccountname, saaccountcode, saaccountnumber,
    saaccountbank, kaaccountname, kaaccountcode, kaaccountnumber, kaaccountbank, aggreaccountname,
    aggreaccountcode, aggreaccountnumber, aggreaccountbank)
VALUES ('2058EX01', 0.5, 50, 20, 'true', '0-5000=1.0###5001-1000000=0.5###', '0-1000000=0.2###',
    '0-1000000=0.1###', 1, 0.5, 0.25, 0.25, 'EXAMPLE-SIM', '8923400000000000001', '08030000000',
    'Example Agent', '058', '0123456789', 'GTBANK', 'Example Super Agent', '058', '0123456790', 'GTBANK',
    'Example Karrabo', '035', '0123456791', 'WEMA BANK', 'Example Aggregator', '044', '0123456792', 'ACCESS BANK');
