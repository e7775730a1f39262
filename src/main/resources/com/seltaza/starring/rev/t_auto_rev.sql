-- 自动冲正流水表(MariaDB、H2 均可执行)：在 AUTOREVS 所用数据库域(AUTOREVS 的 DBDomain，否则本机 MchParm 或 SysParm 的 DBDomain)的数据源中建表一次。
-- t_auto_rev 每笔待冲正交易一行(DtaServiceFlow/ReversalHandler 登记，CorrectionExecutor 冲正并改状态，RevsInfoAction 查询)；
-- rev_stat: 9 预计可疑, 0 待冲正, 1 冲正处理中, 2 冲正成功, 3 冲正失败(到达最大冲正次数), 4 符合冲正结束条件, 5 顺序冲账失败, 6 冲正失败；type 0 为技术性冲正。
-- t_auto_data 存冲正数据(数据区 JSON 的 Base64)，每行至多 2048 字符，按 data_seq 顺序拼接。
CREATE TABLE t_auto_rev (
	seq_no        VARCHAR(64)  NOT NULL,
	seri_no       INT          NOT NULL,
	src_dta       VARCHAR(64),
	src_mch       VARCHAR(64),
	svc_name      VARCHAR(64),
	dst_dta       VARCHAR(64),
	thd_svc       VARCHAR(64),
	rev_code      VARCHAR(64),
	thd_seq_no    VARCHAR(64)  NOT NULL,
	tran_date     VARCHAR(20),
	tran_time     VARCHAR(20),
	rev_stat      CHAR(1),
	last_time     BIGINT,
	rev_times     INT,
	save_data_seq INT,
	rev_pid       INT,
	rev_mch       VARCHAR(64),
	step_no       INT,
	cust_seq_no   VARCHAR(64),
	dep_version   VARCHAR(64),
	par_version   VARCHAR(64),
	type          VARCHAR(2),
	max_time      INT,
	project_name  VARCHAR(64),
	PRIMARY KEY (thd_seq_no)
);
CREATE INDEX idx_auto_rev_seq ON t_auto_rev (seq_no);

CREATE TABLE t_auto_data (
	thd_seq_no    VARCHAR(64)  NOT NULL,
	data_seq      INT          NOT NULL,
	rev_buf       VARCHAR(2048),
	PRIMARY KEY (thd_seq_no, data_seq)
);
